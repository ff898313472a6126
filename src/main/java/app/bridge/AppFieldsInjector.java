/*
 * Static setters that hand the Branch repository and the network setup function, which takes the
 * Application, to the given FlipboardApplication instance; nothing else is done with them.
 */
package app.bridge;

import android.app.Application;

import com.flipboard.branch.BranchRepository;

import flipboard.app.FlipboardApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Sets the fields the component fills on the application object.
 */
public final class AppFieldsInjector {
  public static void injectBranchRepository(FlipboardApplication instance, BranchRepository branchRepository) {
    instance.setBranchRepository(branchRepository);
  }

  public static void injectNetworkSetup(FlipboardApplication instance, Function1<Application, Unit> networkSetup) {
    instance.setNetworkSetup(networkSetup);
  }
}
