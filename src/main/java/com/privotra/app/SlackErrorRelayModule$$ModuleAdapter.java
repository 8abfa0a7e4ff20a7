package com.privotra.app;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import retrofit.RestAdapter;

/**
 * A Dagger Module Adapter for SlackErrorRelayModule, written by hand as the dagger-compiler would generate it.
 */
public final class SlackErrorRelayModule$$ModuleAdapter extends ModuleAdapter<SlackErrorRelayModule> {
  private static final String[] INJECTS = { "members/com.privotra.app.core.services.SlackErrorRelayService" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public SlackErrorRelayModule$$ModuleAdapter() {
    // Not overriding, complete, and not a library module.
    super(SlackErrorRelayModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  protected SlackErrorRelayModule newModule() {
    return new SlackErrorRelayModule();
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override
  public void getBindings(BindingsGroup bindings, SlackErrorRelayModule module) {
    bindings.contributeProvidesBinding("retrofit.RestAdapter", new ProvideRestAdapterProvidesAdapter(module));
  }

  /**
   * Binding for the module's {@code provideRestAdapter} method; not a singleton, so every get()
   * calls it again.
   */
  public static final class ProvideRestAdapterProvidesAdapter extends ProvidesBinding<RestAdapter> implements Provider<RestAdapter> {
    private final SlackErrorRelayModule module;

    public ProvideRestAdapterProvidesAdapter(SlackErrorRelayModule module) {
      super("retrofit.RestAdapter", false, "com.privotra.app.SlackErrorRelayModule", "provideRestAdapter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public RestAdapter get() {
      return module.provideRestAdapter();
    }
  }
}
