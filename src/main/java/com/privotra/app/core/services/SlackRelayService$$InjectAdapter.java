package com.privotra.app.core.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RestAdapter;

public final class SlackRelayService$$InjectAdapter extends Binding<SlackRelayService> implements Provider<SlackRelayService>, MembersInjector<SlackRelayService> {
  private Binding<RestAdapter> restAdapter;

  public SlackRelayService$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get() returns a new service
    // object.
    super("com.privotra.app.core.services.SlackRelayService", "members/com.privotra.app.core.services.SlackRelayService", false, SlackRelayService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  public void attach(Linker linker) {
    // The key must match how the module provides RestAdapter; SlackRelayService.class only names
    // the requester.
    restAdapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", SlackRelayService.class);
  }

  /**
   * Used internally retrieve the transitive dependencies of bindings.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(restAdapter);
  }

  /**
   * Returns the fully injected instance that this binding represents.
   */
  @Override 
  public SlackRelayService get() {
    SlackRelayService result = new SlackRelayService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects {@code object}'s members.
   */
  @Override 
  public void injectMembers(SlackRelayService object) {
    // get() is called on every injection, and onHandleIntent injects once per handled intent.
    object.restAdapter = restAdapter.get();
  }

}
