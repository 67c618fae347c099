// Stand-in for Fabric's class of this name, written from the First Steps mod's calls; not Fabric's code.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
