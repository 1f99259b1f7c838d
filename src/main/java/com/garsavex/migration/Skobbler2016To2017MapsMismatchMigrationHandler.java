/*
 * Applies only when Skobbler is the selected provider and the configured maximum version equals
 * 20161212. Files from the 2017 package and texture folders are copied into Skobbler's temporary
 * folder and deleted, and their package and location IDs are collected. The provider is then
 * initialized, with the thread waiting until it reports ready. After that the maps version is set,
 * each ID is registered as an offline package, mappings for locations with no moved file are
 * deleted, and the provider is destroyed.
 */
package com.garsavex.migration;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.skobbler.ngx.packages.SKPackageManager;
import com.skobbler.ngx.versioning.SKVersioningManager;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.LocationMapGuideMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Moves map packages and textures found in the 2017 Skobbler map folders back into Skobbler as offline packages
 * when the configured maximum maps version is 20161212.
 */
class Skobbler2016To2017MapsMismatchMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        // A non-numeric resource value throws NumberFormatException here, and the manager logs
        // that as a retryable failure.
        int skobblerMaxVersion = Integer.parseInt(context.getString(R.string.skobbler_max_version));
        if (MapProviderFactory.getSelectedMapProviderName(context.getApplicationContext()) != MapProviderFactory.MapProviderName.SKOBBLER || skobblerMaxVersion != 20161212) {
            return;
        }
        String baseMapFolder = StorageManager.getInstance().getFilesDir() + File.separator + "SKMaps" + File.separator + "MapResources" + File.separator + "Maps" + File.separator + "v1";
        File bundledMaps2017File = new File(baseMapFolder + File.separator + "20170306");
        File packages2017File = new File(bundledMaps2017File, "package");
        File textures2017 = new File(baseMapFolder + File.separator + "textures" + File.separator + "v1");
        // All three folders must exist; if any is missing, nothing is moved.
        if (!bundledMaps2017File.exists() || !packages2017File.exists() || !textures2017.exists()) {
            // no 2017 map folders, nothing to move
            return;
        }
        List<File> filesToBeMoved = new ArrayList<>();
        filesToBeMoved.addAll(Arrays.asList(packages2017File.listFiles()));
        filesToBeMoved.addAll(Arrays.asList(textures2017.listFiles()));
        if (filesToBeMoved.size() == 0) {
            // no packages or textures, nothing to move
            return;
        }
        Set<Integer> locationsIds = new HashSet<>();
        Set<String> packageIds = new HashSet<>();
        String mapTempFolder = StorageManager.getInstance().getFilesDir() + File.separator + "SKMaps" + File.separator + "Temporary";
        File tempFile = new File(mapTempFolder);
        // If the temporary folder is missing and cannot be created, this throws before any file is
        // copied or deleted.
        if (!tempFile.exists() && !tempFile.mkdirs()) {
            throw new IllegalStateException("Could not create Skobbler temporary dir!");
        }
        for (File packageFile : filesToBeMoved) {
            String packageFileName = packageFile.getName();
            // The package ID is the name up to the last dot, and texture files contribute IDs too.
            // For example, "4711.ab.cd" gives package ID "4711.ab" and location ID 4711.
            packageIds.add(packageFileName.substring(0, packageFileName.lastIndexOf(".")));
            try {
                // The location ID is the part before the first dot. Names whose prefix is not an
                // integer are still moved, but they are not counted as locations.
                int locationId = Integer.parseInt(packageFileName.substring(0, packageFileName.indexOf(".")));
                locationsIds.add(locationId);
            } catch (NumberFormatException e) {
                TwLog.w(getClass(), "Found non-location-id file name: " + packageFileName);
            }
            // copy packages and textures in temporary folder
            StorageHelper.copyFile(packageFile, new File(mapTempFolder, packageFileName));
            // delete the original file
            StorageHelper.deleteFileOrDir(packageFile);
        }
        // initialize the map provider and wait until it is ready
        final CountDownLatch initializationLatch = new CountDownLatch(1);
        MapProvider skobbler = MapProviderFactory.getMapProvider(context.getApplicationContext());
        // Initialization reports back through this listener, so the latch below turns it into a
        // blocking call.
        skobbler.initialize(new MapProvider.MapProviderInitializationListener() {

            @Override
            public void onMapProviderInitialized() {
                initializationLatch.countDown();
            }
        });
        // This blocks the calling thread until the listener fires, with no timeout.
        initializationLatch.await();
        // update version
        SKVersioningManager.getInstance().updateMapsVersion(skobblerMaxVersion);
        // inject packages from temporary folder
        SKPackageManager skPackageManager = SKPackageManager.getInstance();
        // Each collected ID is passed to addOfflinePackage together with the temporary folder
        // path.
        for (String packageId : packageIds) {
            skPackageManager.addOfflinePackage(tempFile.getPath(), packageId);
        }
        // delete mappings of locations which have no moved package
        DeleteBuilder<LocationMapGuideMapping, Void> deleteBuilder = DBHelperFactory.getHelper().getLocationMapGuideMappingDao().deleteBuilder();
        // Deletes every mapping whose locationId is not among the moved files' IDs. For example,
        // with files 12.x and 15.x, the mappings for location 20 are removed.
        deleteBuilder.where().notIn("locationId", locationsIds);
        deleteBuilder.delete();
        // destroy and thus release resources
        skobbler.destroy();
    }
}
