/*
 * Creates and opens the app's SQLite database through ORMLite and hands out the DAOs the rest of
 * the app uses. On first creation onCreate makes one table per class in TABLES, then the
 * GuideLocation view over Location and LocationLanguage, then the indexes read from a string
 * resource. After that the DAO getters and doInTransactionIfSupported work on the open connection
 * source. DBHelperFactory makes the instance from the application context, and callers such as
 * MapDownloadTask and GuideManager reach it through DBHelperFactory.getHelper().
 */
package com.garsavex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.R;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.database.dao.FacilityTypeDao;
import com.garsavex.database.dao.FacilityTypeGroupDao;
import com.garsavex.database.dao.FactDao;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.dao.GuideLocationDao;
import com.garsavex.database.dao.GuideMetaDataDao;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.database.dao.LocationMapEntryDao;
import com.garsavex.database.dao.LocationPathDao;
import com.garsavex.database.dao.LocationTypeDao;
import com.garsavex.database.dao.LocationTypeGroupDao;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.models.CategoryLocationMapping;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.FacilityTypeGroup;
import com.garsavex.models.Fact;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Location;
import com.garsavex.models.LocationLanguage;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.LocationPathEntry;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeGroup;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * The app's database: the content of the installed guides, the guide list and the user's trips.
 * Each DAO getter returns the one cached DAO of its table.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * The file SQLiteOpenHelper opens; another name would open a different, new file and run
	 * onCreate on it.
	 */
	private static final String DATABASE_NAME = "garsavex.db";

	/** Later schema changes are migrations (MigrationManager), so the version stays 1. */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Separates the statements kept in one string resource; execSQL runs a single statement, so
	 * onCreate splits the string on this marker first.
	 */
	private static final String STMT_DELIMITER = "===STMT_DELIMITER===";

	/**
	 * onCreate creates these tables in this order, all before the view and the indexes that refer
	 * to them.
	 */
	private static final Class<?>[] TABLES = {Location.class, LocationLanguage.class, LocationPathEntry.class,
			Fact.class, LocationMedia.class, CategoryLocationMapping.class, GuideMetaData.class, LocationType.class,
			LocationTypeGroup.class, MapBoundaries.class, LocationMapEntry.class, LocationMapGuideMapping.class,
			Facility.class, FacilityType.class, FacilityTypeGroup.class, CloudGuide.class, CloudGuideLanguage.class,
			GuidePurchaseState.class, PlaceList.class, PlaceListItem.class, PlaceListToPlaceListItem.class};

	/** The places of the guides with their names, one row per language. */
	private static final String CREATE_GUIDE_LOCATION_VIEW = "CREATE VIEW GuideLocation AS"
			+ " SELECT l.*, ll.name AS name, ll.categorySubName AS categorySubName, ll.language AS language"
			+ " FROM Location l JOIN LocationLanguage ll"
			+ " ON ll.locationId = l.locationId AND ll.guideId = l.guideId AND ll.tripId = l.tripId";

	/**
	 * Kept only so onCreate can read the index statements from the resources.
	 */
	private final Context mContext;

	public DatabaseHelper(Context context) {
		// A null cursor factory gives SQLite's default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				// The cast lets the wildcard class pass to createTable's generic parameter.
				TableUtils.createTable(connectionSource, (Class<Object>) table);
			}
		} catch (SQLException e) {
			// onCreate cannot throw SQLException, so it is wrapped; SQLiteOpenHelper does not
			// commit a creation that throws, so the next open runs onCreate again.
			throw new IllegalStateException("Could not create the database tables", e);
		}
		// Runs after the table loop because the view selects from Location and LocationLanguage,
		// joined on locationId, guideId and tripId, so each place gets one row per language.
		database.execSQL(CREATE_GUIDE_LOCATION_VIEW);
		// Each piece of the split resource runs in its order as one statement.
		for (String statement : mContext.getString(R.string.post_guide_import_create_index).split(STMT_DELIMITER)) {
			database.execSQL(statement);
		}
	}

	/**
	 * SQLiteOpenHelper calls this only when the stored version is below DATABASE_VERSION, which
	 * cannot happen while both are 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	/**
	 * Runs the callable in one transaction, rolled back when it throws.
	 */
	public <T> T doInTransactionIfSupported(Callable<T> callable) throws SQLException {
		// Returns the callable's value once the transaction commits; a throw from the callable
		// reaches the caller as an SQLException.
		return TransactionManager.callInTransaction(getConnectionSource(), callable);
	}

	/**
	 * ORMLite's getDao caches one DAO per class and returns it under a generic type, so the
	 * entity's table annotation must name the DAO class this getter returns or the call fails with
	 * a ClassCastException.
	 */
	public GuideDao getGuideDao() throws SQLException {
		return getDao(Guide.class);
	}

	public GuideMetaDataDao getGuideMetaDataDao() throws SQLException {
		return getDao(GuideMetaData.class);
	}

	public GuideLocationDao getGuideLocationDao() throws SQLException {
		return getDao(GuideLocation.class);
	}

	public LocationDao getLocationDao() throws SQLException {
		return getDao(Location.class);
	}

	/**
	 * Serves LocationLanguage rows, the per-language names and texts that the GuideLocation view
	 * joins in.
	 */
	public TextsDao getTextsDao() throws SQLException {
		return getDao(LocationLanguage.class);
	}

	public LocationPathDao getLocationPathDao() throws SQLException {
		return getDao(LocationPathEntry.class);
	}

	public FactDao getFactDao() throws SQLException {
		return getDao(Fact.class);
	}

	public CategoryLocationMappingDao getCategoryLocationMappingDao() throws SQLException {
		return getDao(CategoryLocationMapping.class);
	}

	public LocationTypeDao getLocationTypeDao() throws SQLException {
		return getDao(LocationType.class);
	}

	public LocationTypeGroupDao getLocationTypeGroupDao() throws SQLException {
		return getDao(LocationTypeGroup.class);
	}

	/**
	 * MapDownloadTask reads and updates map entries through this DAO.
	 */
	public LocationMapEntryDao getLocationMapEntryDao() throws SQLException {
		return getDao(LocationMapEntry.class);
	}

	/**
	 * The Void id type means these rows have no id, so they are found and removed by column
	 * conditions, as MapDownloadTask's delete builder does.
	 */
	public Dao<LocationMapGuideMapping, Void> getLocationMapGuideMappingDao() throws SQLException {
		return getDao(LocationMapGuideMapping.class);
	}

	public FacilityDao getFacilityDao() throws SQLException {
		return getDao(Facility.class);
	}

	public FacilityTypeDao getFacilityTypeDao() throws SQLException {
		return getDao(FacilityType.class);
	}

	public FacilityTypeGroupDao getFacilityTypeGroupDao() throws SQLException {
		return getDao(FacilityTypeGroup.class);
	}

	public CloudGuideDao getCloudGuideDao() throws SQLException {
		return getDao(CloudGuide.class);
	}

	public CloudGuideLanguageDao getCloudGuideLanguageDao() throws SQLException {
		return getDao(CloudGuideLanguage.class);
	}

	public GuidePurchaseStateDao getGuidePurchaseStateDao() throws SQLException {
		return getDao(GuidePurchaseState.class);
	}

	public PlaceListDao getPlaceListDao() throws SQLException {
		return getDao(PlaceList.class);
	}

	public PlaceListToPlaceListItemDao getPlaceListToPlaceListItemDao() throws SQLException {
		return getDao(PlaceListToPlaceListItem.class);
	}
}
