package com.privotra.app;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import retrofit.RestAdapter;

/**
 * A Dagger Module Adapter for SlackRelayModule, written by hand as the dagger-compiler would generate it.
 */
public final class SlackRelayModule$$ModuleAdapter extends ModuleAdapter<SlackRelayModule> {
  private static final String[] INJECTS = { "members/com.privotra.app.core.services.SlackRelayService" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public SlackRelayModule$$ModuleAdapter() {
    // Not overriding, complete, and not a library module.
    super(SlackRelayModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  protected SlackRelayModule newModule() {
    return new SlackRelayModule();
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override
  public void getBindings(BindingsGroup bindings, SlackRelayModule module) {
    bindings.contributeProvidesBinding("retrofit.RestAdapter", new ProvideRestAdapterProvidesAdapter(module));
  }

  /**
   * Binding for the module's {@code provideRestAdapter} method; not a singleton, so every get()
   * calls it again.
   */
  public static final class ProvideRestAdapterProvidesAdapter extends ProvidesBinding<RestAdapter> implements Provider<RestAdapter> {
    private final SlackRelayModule module;

    public ProvideRestAdapterProvidesAdapter(SlackRelayModule module) {
      super("retrofit.RestAdapter", false, "com.privotra.app.SlackRelayModule", "provideRestAdapter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public RestAdapter get() {
      return module.provideRestAdapter();
    }
  }
}
