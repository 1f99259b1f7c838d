-- The facilities of the bundled guide 2001, as the tables of a downloaded facility database
-- (GuideDao.addFacilitiesDb). The pharmacy belongs to a trip (tripId 1), not to the guide itself.
CREATE TABLE FacilityTypeGroup (facilityGroupId INTEGER, language TEXT, name TEXT, seqOrder INTEGER);
INSERT INTO FacilityTypeGroup VALUES (1, 'en', 'Public transport', 1), (2, 'en', 'Services', 2);
CREATE TABLE FacilityType (facilityTypeId INTEGER, facilityGroupId INTEGER, language TEXT, name TEXT, seqOrder INTEGER);
INSERT INTO FacilityType VALUES (1, 1, 'en', 'Metro station', 1), (2, 1, 'en', 'Tram stop', 2), (3, 2, 'en', 'ATM', 3),
  (4, 2, 'en', 'Pharmacy', 4);
CREATE TABLE Facility (id INTEGER PRIMARY KEY, guideId INTEGER, tripId INTEGER, facilityTypeId INTEGER, latitude REAL,
  longitude REAL, facilityName TEXT, facilityDescription TEXT);
INSERT INTO Facility VALUES
  (1, 2001, 0, 1, 38.7106, -9.1403, 'Baixa-Chiado', 'Blue and green lines'),
  (2, 2001, 0, 1, 38.7139, -9.1394, 'Rossio', 'Green line'),
  (3, 2001, 0, 2, 38.7167, -9.1365, 'Martim Moniz', 'Tram 28'),
  (4, 2001, 0, 3, 38.7098, -9.1367, 'ATM Rua Augusta', 'Open all day'),
  (5, 2001, 1, 4, 38.7115, -9.1420, 'Farmácia Barreto', 'On a trip only');
