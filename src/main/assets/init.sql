-- Rows a new database (version 59) starts with. Run by DbHelper.onCreate after model.sql.
-- #UID# is replaced by one fresh uid per statement (SqlScriptReader.readInitScript).
-- Master data (countries, currencies, document types, payment types, taxes, units, partners)
-- comes from the cloud download after registration, as on an upgraded database.
-- Split at every semicolon: no semicolon or double dash inside literals.

-- The printer type setting that upgrade step 21 adds to older databases.
INSERT INTO tRA_ComConfiguration (device_uid, name, configuration_group, description, text_value)
VALUES ('#UID#', 'printer_type', 'Printer', 'Tip printera', '');
