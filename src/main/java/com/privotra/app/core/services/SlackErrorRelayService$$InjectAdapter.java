package com.privotra.app.core.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RestAdapter;

public final class SlackErrorRelayService$$InjectAdapter extends Binding<SlackErrorRelayService> implements Provider<SlackErrorRelayService>, MembersInjector<SlackErrorRelayService> {
  private Binding<RestAdapter> restAdapter;

  public SlackErrorRelayService$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get() returns a new service
    // object.
    super("com.privotra.app.core.services.SlackErrorRelayService", "members/com.privotra.app.core.services.SlackErrorRelayService", false, SlackErrorRelayService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  public void attach(Linker linker) {
    // The key must match how the module provides RestAdapter; SlackErrorRelayService.class only
    // names the requester.
    restAdapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", SlackErrorRelayService.class);
  }

  /**
   * Used internally retrieve the transitive dependencies of bindings.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // restAdapter is a field dependency, so it belongs in the members-injection set, not the get
    // set.
    injectMembersBindings.add(restAdapter);
  }

  /**
   * Returns the fully injected instance that this binding represents.
   */
  @Override 
  public SlackErrorRelayService get() {
    SlackErrorRelayService result = new SlackErrorRelayService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects {@code object}'s members.
   */
  @Override 
  public void injectMembers(SlackErrorRelayService object) {
    // get() is called on every injection. onHandleIntent injects once per handled intent, so this
    // runs that often.
    object.restAdapter = restAdapter.get();
  }

}
