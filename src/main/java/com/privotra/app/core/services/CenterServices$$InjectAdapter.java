/*
 * Builds CenterServices and assigns its restAdapter field from the resolved RestAdapter binding.
 * attach must run before get or injectMembers, because both read that binding.
 */
package com.privotra.app.core.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RestAdapter;

/**
 * Dagger binding that provides {@link CenterServices} and injects its {@link RestAdapter}.
 */
public final class CenterServices$$InjectAdapter extends Binding<CenterServices>
  implements Provider<CenterServices>, MembersInjector<CenterServices> {
  private Binding<RestAdapter> restAdapter;

  public CenterServices$$InjectAdapter() {
    // false marks the binding as not a singleton, so every get() makes a new CenterServices.
    super("com.privotra.app.core.services.CenterServices", "members/com.privotra.app.core.services.CenterServices", false, CenterServices.class);
  }

  @Override
  public void attach(Linker linker) {
    restAdapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", CenterServices.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(restAdapter);
  }

  @Override
  public CenterServices get() {
    // The constructor already injects through RolltechModule's object graph, and injectMembers
    // then sets restAdapter again from this binding.
    CenterServices result = new CenterServices();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CenterServices object) {
    object.restAdapter = restAdapter.get();
  }

}
