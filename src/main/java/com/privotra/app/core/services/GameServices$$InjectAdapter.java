/*
 * Gives the object graph a way to build GameServices and set its injected field. The RestAdapter
 * binding is found in attach, declared in getDependencies and read in injectMembers, so attach has
 * to run first. get makes a new GameServices on every call, then injects it.
 */
package com.privotra.app.core.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RestAdapter;

/**
 * A Dagger Injection Adapter for GameServices.
 */
public final class GameServices$$InjectAdapter extends Binding<GameServices> implements Provider<GameServices>, MembersInjector<GameServices> {
  private Binding<RestAdapter> restAdapter;

  public GameServices$$InjectAdapter() {
    super("com.privotra.app.core.services.GameServices", "members/com.privotra.app.core.services.GameServices", false, GameServices.class);
  }

  @Override
  public void attach(Linker linker) {
    restAdapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", GameServices.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(restAdapter);
  }

  @Override
  public GameServices get() {
    GameServices result = new GameServices();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(GameServices object) {
    // Each injection asks the binding for a RestAdapter; whether that is a shared instance is
    // decided by that binding, not here.
    object.restAdapter = restAdapter.get();
  }
}
