/*
 * Builds BowlerServices and fills its restAdapter field from the RestAdapter binding. attach must
 * resolve that binding before get or injectMembers run, because both read it.
 */
package com.privotra.app.core.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RestAdapter;

/**
 * Dagger binding that provides {@link BowlerServices} and injects its {@link RestAdapter}.
 */
public final class BowlerServices$$InjectAdapter extends Binding<BowlerServices>
  implements Provider<BowlerServices>, MembersInjector<BowlerServices> {
  private Binding<RestAdapter> restAdapter;

  public BowlerServices$$InjectAdapter() {
    // The false argument marks this binding as not a singleton, so each get() returns a new
    // BowlerServices.
    super("com.privotra.app.core.services.BowlerServices", "members/com.privotra.app.core.services.BowlerServices", false, BowlerServices.class);
  }

  @Override
  public void attach(Linker linker) {
    restAdapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", BowlerServices.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(restAdapter);
  }

  @Override
  public BowlerServices get() {
    // The BowlerServices constructor already injects itself through RolltechModule's object graph,
    // and injectMembers then assigns the field again from this binding.
    BowlerServices result = new BowlerServices();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BowlerServices object) {
    object.restAdapter = restAdapter.get();
  }

}
