-- The guide bundled with the app (guide 2001, Lisbon, English), as the tables of a downloaded
-- guide database. MainActivity turns this text into the database file that GuideDao.addGuide imports.
-- Ids: places below 1000000000, chapters from 1000000000, album images 1600000000 + media id,
-- guide-wide map tracks and way points at 1200000001.
CREATE TABLE Location (locationId INTEGER, guideId INTEGER, tripId INTEGER DEFAULT 0, parentId INTEGER,
  categoryId INTEGER DEFAULT 0, categorySubId INTEGER DEFAULT 0, votes INTEGER DEFAULT 0,
  added_to_trip_count INTEGER DEFAULT 0, hasImage INTEGER DEFAULT 0, latitude REAL DEFAULT 0,
  longitude REAL DEFAULT 0, mediaSourceType INTEGER DEFAULT 0, mediaSourceAuthor TEXT,
  ltpLevel INTEGER DEFAULT 0, elevation REAL DEFAULT 0, score REAL DEFAULT 0);
INSERT INTO Location (locationId, guideId, parentId, categorySubId, votes, hasImage, latitude, longitude, score) VALUES
  (2001, 2001, 0, 5, 0, 1, 38.7223, -9.1393, 100),
  (1000000101, 2001, 2001, 0, 0, 0, 0, 0, 0),
  (1000000102, 2001, 2001, 0, 0, 0, 0, 0, 0),
  (1000000103, 2001, 2001, 0, 0, 0, 0, 0, 0),
  (1000000104, 2001, 2001, 0, 0, 0, 0, 0, 0),
  (1000000105, 2001, 2001, 0, 0, 0, 0, 0, 0),
  (1000000112, 2001, 2001, 0, 0, 1, 0, 0, 0),
  (3001, 2001, 1000000101, 6, 420, 1, 38.7118, -9.1300, 92),
  (3002, 2001, 1000000101, 6, 380, 1, 38.6973, -9.2064, 89),
  (3101, 2001, 1000000101, 10, 950, 1, 38.7139, -9.1335, 95),
  (3102, 2001, 1000000101, 10, 810, 1, 38.6979, -9.2068, 90),
  (3103, 2001, 1000000101, 10, 760, 1, 38.6916, -9.2160, 88),
  (3104, 2001, 1000000101, 11, 300, 0, 38.7246, -9.1136, 70),
  (3105, 2001, 1000000101, 12, 350, 0, 38.7189, -9.1327, 75),
  (3106, 2001, 1000000101, 12, 200, 0, 38.7117, -9.1300, 60),
  (3201, 2001, 1000000102, 30, 500, 1, 38.7069, -9.1458, 80),
  (3202, 2001, 1000000102, 31, 640, 1, 38.6975, -9.2032, 85),
  (3203, 2001, 1000000102, 40, 150, 0, 38.7105, -9.1459, 55),
  (3204, 2001, 1000000102, 50, 90, 0, 38.7160, -9.1480, 40),
  (3301, 2001, 1000000103, 20, 210, 1, 38.7109, -9.1321, 65),
  (3501, 2001, 1000000104, 60, 120, 0, 38.7167, -9.1365, 50),
  (3502, 2001, 1000000104, 60, 80, 0, 38.7680, -9.0940, 45),
  (1600000001, 2001, 1000000112, 0, 0, 1, 38.7107, -9.1365, 0),
  (1600000002, 2001, 1000000112, 0, 0, 1, 38.6916, -9.2160, 0),
  (1600000003, 2001, 1000000112, 0, 0, 1, 38.7118, -9.1300, 0);
CREATE TABLE LocationLanguage (locationId INTEGER, guideId INTEGER, tripId INTEGER DEFAULT 0, language TEXT,
  name TEXT, categorySubName TEXT);
INSERT INTO LocationLanguage (locationId, guideId, language, name, categorySubName) VALUES
  (2001, 2001, 'en', 'Lisbon', 'City'),
  (1000000101, 2001, 'en', 'Sights', ''),
  (1000000102, 2001, 'en', 'Eat, Drink & Shop', ''),
  (1000000103, 2001, 'en', 'Sleep', ''),
  (1000000104, 2001, 'en', 'Tours', ''),
  (1000000105, 2001, 'en', 'Museums & Viewpoints', ''),
  (1000000112, 2001, 'en', 'Photo album', ''),
  (3001, 2001, 'en', 'Alfama', 'District'),
  (3002, 2001, 'en', 'Belém', 'District'),
  (3101, 2001, 'en', 'São Jorge Castle', 'Sight'),
  (3102, 2001, 'en', 'Jerónimos Monastery', 'Sight'),
  (3103, 2001, 'en', 'Belém Tower', 'Sight'),
  (3104, 2001, 'en', 'National Tile Museum', 'Museum'),
  (3105, 2001, 'en', 'Senhora do Monte Viewpoint', 'Viewpoint'),
  (3106, 2001, 'en', 'Santa Luzia Viewpoint', 'Viewpoint'),
  (3201, 2001, 'en', 'Time Out Market', 'Restaurant'),
  (3202, 2001, 'en', 'Pastéis de Belém', 'Café'),
  (3203, 2001, 'en', 'Park Bar', 'Bar'),
  (3204, 2001, 'en', 'Embaixada', 'Shop'),
  (3301, 2001, 'en', 'Memmo Alfama', 'Hotel'),
  (3501, 2001, 'en', 'Tram 28 Tour', 'Tour'),
  (3502, 2001, 'en', 'Expo 98 Tour', 'Tour'),
  (1600000001, 2001, 'en', 'Tram 28 in Baixa', ''),
  (1600000002, 2001, 'en', 'Belém Tower at dusk', ''),
  (1600000003, 2001, 'en', 'Alfama rooftops', '');
CREATE TABLE LocationPath (locationId INTEGER, guideId INTEGER, path TEXT);
INSERT INTO LocationPath (locationId, guideId, path) VALUES
  (1000000101, 2001, '/2001/'), (1000000102, 2001, '/2001/'), (1000000103, 2001, '/2001/'),
  (1000000104, 2001, '/2001/'), (1000000105, 2001, '/2001/'), (1000000112, 2001, '/2001/'),
  (3001, 2001, '/2001/1000000101/'), (3002, 2001, '/2001/1000000101/'),
  (3101, 2001, '/2001/1000000101/'), (3101, 2001, '/2001/1000000101/3001/'),
  (3102, 2001, '/2001/1000000101/'), (3102, 2001, '/2001/1000000101/3002/'),
  (3103, 2001, '/2001/1000000101/'), (3103, 2001, '/2001/1000000101/3002/'),
  (3104, 2001, '/2001/1000000101/'), (3105, 2001, '/2001/1000000101/'),
  (3106, 2001, '/2001/1000000101/'), (3106, 2001, '/2001/1000000101/3001/'),
  (3104, 2001, '/2001/1000000105/'), (3105, 2001, '/2001/1000000105/'), (3106, 2001, '/2001/1000000105/'),
  (3201, 2001, '/2001/1000000102/'), (3202, 2001, '/2001/1000000102/'), (3203, 2001, '/2001/1000000102/'),
  (3204, 2001, '/2001/1000000102/'), (3301, 2001, '/2001/1000000103/'),
  (3501, 2001, '/2001/1000000104/'), (3502, 2001, '/2001/1000000104/'),
  (1600000001, 2001, '/2001/1000000112/'), (1600000002, 2001, '/2001/1000000112/'),
  (1600000003, 2001, '/2001/1000000112/');
-- typeId: 1 other names, 2 native name, 3 address, 40 expiration date (Unix seconds), 50 map track,
-- 51 map way points, 60 the location type ids of a virtual chapter (FactType).
CREATE TABLE LocationFacts (guideId INTEGER, tripId INTEGER DEFAULT 0, language TEXT, locationId INTEGER,
  typeId INTEGER, value TEXT);
INSERT INTO LocationFacts (guideId, language, locationId, typeId, value) VALUES
  (2001, 'en', 3101, 1, 'Castelo de São Jorge'),
  (2001, 'en', 3102, 2, 'Mosteiro dos Jerónimos'),
  (2001, 'en', 3201, 3, 'Av. 24 de Julho 49, 1200-479 Lisboa'),
  (2001, 'en', 3501, 40, '4102444800'),
  (2001, 'en', 3502, 40, '946684800'),
  (2001, 'en', 1000000105, 60, '11,12'),
  (2001, 'en', 3501, 50, '{"name":"Tram 28 Tour","points":[{"latitude":38.7167,"longitude":-9.1365},{"latitude":38.7118,"longitude":-9.1300},{"latitude":38.7107,"longitude":-9.1434}]}'),
  (2001, 'en', 1200000001, 50, '{"name":"Tram 28","points":[{"latitude":38.7167,"longitude":-9.1365},{"latitude":38.7139,"longitude":-9.1335},{"latitude":38.7118,"longitude":-9.1300},{"latitude":38.7107,"longitude":-9.1434},{"latitude":38.7134,"longitude":-9.1601}]}'),
  (2001, 'en', 1200000001, 51, '[{"title":"Martim Moniz","description":"Tram 28 terminus","latitude":38.7167,"longitude":-9.1365},{"title":"Prazeres","description":"Tram 28 terminus","latitude":38.7134,"longitude":-9.1601}]');
-- mediaUrl is relative to the media server the app is set to.
CREATE TABLE LocationMedia (locationId INTEGER, guideId INTEGER, mediaId INTEGER, mediaUrl TEXT, mediaAuthor TEXT,
  seqOrder INTEGER);
INSERT INTO LocationMedia (locationId, guideId, mediaId, mediaUrl, mediaAuthor, seqOrder) VALUES
  (3101, 2001, 101, 'media/3101-1.jpg', 'Ana Silva', 1),
  (3101, 2001, 102, 'media/3101-2.jpg', 'Ana Silva', 2),
  (3103, 2001, 103, 'media/3103-1.jpg', 'Rui Costa', 1);
CREATE TABLE CategoryLocationMapping (categoryId INTEGER, locationId INTEGER, guideId INTEGER,
  tripId INTEGER DEFAULT 0, language TEXT);
INSERT INTO CategoryLocationMapping (categoryId, locationId, guideId, language) VALUES
  (1000000101, 3001, 2001, 'en'), (1000000101, 3002, 2001, 'en'), (1000000101, 3101, 2001, 'en'),
  (1000000101, 3102, 2001, 'en'), (1000000101, 3103, 2001, 'en'), (1000000101, 3104, 2001, 'en'),
  (1000000101, 3105, 2001, 'en'), (1000000101, 3106, 2001, 'en'), (1000000102, 3201, 2001, 'en'),
  (1000000102, 3202, 2001, 'en'), (1000000102, 3203, 2001, 'en'), (1000000102, 3204, 2001, 'en'),
  (1000000103, 3301, 2001, 'en'), (1000000104, 3501, 2001, 'en'), (1000000104, 3502, 2001, 'en');
CREATE TABLE GuideMetaData (guideId INTEGER, tripId INTEGER DEFAULT 0, language TEXT, key TEXT, value TEXT);
INSERT INTO GuideMetaData (guideId, language, key, value) VALUES
  (2001, 'en', 'guide_name', 'Lisbon'),
  (2001, 'en', 'country_code', 'PT'),
  (2001, 'en', 'pgr_restriction_mode', 'by_position_in_poi_list'),
  (2001, 'en', 'pgr_restricted_poi_list_display_mode', 'visible'),
  (2001, 'en', 'pgr_is_guide_restricted_remote', '1'),
  (2001, 'en', 'pgr_unrestricted_poi_count', '3');
CREATE TABLE LocationType (locationTypeId INTEGER, locationTypeGroupId INTEGER, language TEXT, name TEXT,
  seqOrder INTEGER);
INSERT INTO LocationType (locationTypeId, locationTypeGroupId, language, name, seqOrder) VALUES
  (5, 1, 'en', 'City', 1), (6, 1, 'en', 'District', 2), (10, 2, 'en', 'Sight', 3), (11, 2, 'en', 'Museum', 4),
  (12, 2, 'en', 'Viewpoint', 5), (20, 3, 'en', 'Hotel', 6), (30, 4, 'en', 'Restaurant', 7), (31, 4, 'en', 'Café', 8),
  (40, 5, 'en', 'Bar', 9), (50, 6, 'en', 'Shop', 10), (60, 7, 'en', 'Tour', 11);
CREATE TABLE LocationTypeGroup (locationTypeGroupId INTEGER, language TEXT, name TEXT, seqOrder INTEGER);
INSERT INTO LocationTypeGroup (locationTypeGroupId, language, name, seqOrder) VALUES
  (1, 'en', 'Destinations', 1), (2, 'en', 'Attractions', 2), (3, 'en', 'Accommodation', 3),
  (4, 'en', 'Food & drink', 4), (5, 'en', 'Nightlife', 5), (6, 'en', 'Shopping', 6), (7, 'en', 'Activities', 7);
CREATE TABLE MapBoundaries (locationId INTEGER, guideId INTEGER, upperLeftLatitude REAL, upperLeftLongitude REAL,
  bottomRightLatitude REAL, bottomRightLongitude REAL, maxZoomLevel INTEGER);
INSERT INTO MapBoundaries VALUES (2001, 2001, 38.80, -9.25, 38.68, -9.08, 17);
-- Offline map areas: the whole guide's map (locationId = guide id) and a district.
CREATE TABLE LocationMapEntry (locationId INTEGER, guideId INTEGER, name TEXT, lastUpdated INTEGER, fileSize INTEGER);
INSERT INTO LocationMapEntry VALUES (2001, 2001, 'Lisbon', 0, 24500000), (3002, 2001, 'Belém', 0, 5200000);
