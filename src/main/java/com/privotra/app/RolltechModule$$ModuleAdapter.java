package com.privotra.app;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import retrofit.RestAdapter;

/**
 * A Dagger Module Adapter for RolltechModule, written by hand as the dagger-compiler would generate it.
 */
public final class RolltechModule$$ModuleAdapter extends ModuleAdapter<RolltechModule> {
  private static final String[] INJECTS = { "members/com.privotra.app.core.services.BowlerServices", "members/com.privotra.app.core.services.CenterServices", "members/com.privotra.app.core.services.EventServices", "members/com.privotra.app.core.services.GameServices", "members/com.privotra.app.core.services.GuestServices" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public RolltechModule$$ModuleAdapter() {
    // Not overriding, complete, and not a library module.
    super(RolltechModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  protected RolltechModule newModule() {
    return new RolltechModule();
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override
  public void getBindings(BindingsGroup bindings, RolltechModule module) {
    bindings.contributeProvidesBinding("retrofit.RestAdapter", new ProvideRestAdapterProvidesAdapter(module));
  }

  /**
   * Binding for the module's {@code provideRestAdapter} method; not a singleton, so every get()
   * calls it again.
   */
  public static final class ProvideRestAdapterProvidesAdapter extends ProvidesBinding<RestAdapter> implements Provider<RestAdapter> {
    private final RolltechModule module;

    public ProvideRestAdapterProvidesAdapter(RolltechModule module) {
      super("retrofit.RestAdapter", false, "com.privotra.app.RolltechModule", "provideRestAdapter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public RestAdapter get() {
      return module.provideRestAdapter();
    }
  }
}
