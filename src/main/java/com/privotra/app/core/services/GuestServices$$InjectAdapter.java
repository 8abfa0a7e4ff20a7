package com.privotra.app.core.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RestAdapter;

public final class GuestServices$$InjectAdapter extends Binding<GuestServices> implements Provider<GuestServices>, MembersInjector<GuestServices> {
  private Binding<RestAdapter> restAdapter;

  public GuestServices$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so every get() builds a new
    // GuestServices.
    super("com.privotra.app.core.services.GuestServices", "members/com.privotra.app.core.services.GuestServices", false, GuestServices.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  public void attach(Linker linker) {
    // The key string must match how the module provides RestAdapter; GuestServices.class only
    // names the requester.
    restAdapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", GuestServices.class);
  }

  /**
   * Used internally retrieve the transitive dependencies of bindings.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // restAdapter is a field dependency, so it goes in the members-injection set rather than the
    // get set.
    injectMembersBindings.add(restAdapter);
  }

  /**
   * Returns the fully injected instance that this binding represents.
   */
  @Override 
  public GuestServices get() {
    GuestServices result = new GuestServices();
    // The GuestServices constructor already injects itself through the module graph, so
    // restAdapter is assigned a second time here.
    injectMembers(result);
    return result;
  }

  /**
   * Injects {@code object}'s members.
   */
  @Override 
  public void injectMembers(GuestServices object) {
    object.restAdapter = restAdapter.get();
  }

}
