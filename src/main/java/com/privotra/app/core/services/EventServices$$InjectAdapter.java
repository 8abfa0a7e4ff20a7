/*
 * Lets the object graph create and fill EventServices instances. attach must run before the other
 * methods: it looks up the RestAdapter binding, which getDependencies reports as a member
 * dependency and injectMembers reads. get builds a new EventServices on every call and then
 * injects its restAdapter field.
 */
package com.privotra.app.core.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RestAdapter;

/**
 * A Dagger Injection Adapter for EventServices.
 */
public final class EventServices$$InjectAdapter extends Binding<EventServices> implements Provider<EventServices>, MembersInjector<EventServices> {
  private Binding<RestAdapter> restAdapter;

  public EventServices$$InjectAdapter() {
    super("com.privotra.app.core.services.EventServices", "members/com.privotra.app.core.services.EventServices", false, EventServices.class);
  }

  @Override
  public void attach(Linker linker) {
    restAdapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", EventServices.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(restAdapter);
  }

  @Override
  public EventServices get() {
    EventServices result = new EventServices();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EventServices object) {
    // Throws NullPointerException if attach has not yet set the binding.
    object.restAdapter = restAdapter.get();
  }
}
