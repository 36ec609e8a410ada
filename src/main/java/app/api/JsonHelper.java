/*
 * Loads server JSON into local entities and reads typed fields out of JSONObjects. The streaming
 * importers wrap a stream as UTF-8 and expect a root object with a "dataset" object of named table
 * arrays. They skip every other key and table, and turn each record of the wanted table into a
 * JSONObject via readJsonObject. resolveEntity then rewrites its *_uid references into local *_id
 * values through fixUidKeys/mapUidToId and merges the record into the stored entity with the same
 * uid, or into a new one, which sync() persists. bil_invoice records whose references can't yet be
 * resolved are set aside and retried in two passes after the table ends. The opt* helpers are
 * called per field and return the caller's default when the key is absent.
 */
package app.api;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PrinterSyncStatus;
import eu.ralsaren.pantheonra.enums.Shift;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.config.AppSettings;
import app.enums.BarcodeType;
import eu.ralsaren.pantheonra.enums.OrderType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.PremiseType;
import eu.ralsaren.pantheonra.enums.TaxType;
import error.AppException;
import com.google.gson.Gson;
import app.model.CashDeposit;
import app.model.CashRegister;
import app.model.CompanyUnit;
import app.model.Country;
import app.model.Currency2;
import app.model.DocType;
import app.model.Entity;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.ItemCategoryEntity;
import app.model.ItemType;
import app.model.Entity2;
import app.model.MeasureUnit;
import app.model.Order;
import app.model.OrderItem;
import app.model.Partner;
import app.model.PaymentType;
import app.model.Permission;
import app.model.Picture;
import app.model.PosDevice;
import app.model.PosDeviceEnu;
import app.model.PostCodeEntity;
import app.model.Product;
import app.model.TaxEntity;
import app.model.TaxGroup;
import app.model.UserEntity;
import app.model.UserGroup;
import app.money.Money;
import app.mode.LicenseType;
import eu.ralsaren.pantheonra.util.Format;

import android.util.JsonReader;
import android.util.JsonToken;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	/**
	 * Holds an invoice record whose uid references could not all be resolved on the first pass, so
	 * it can be imported again once the rest of its table is stored.
	 */
	private static class DeferredRecord<E extends Entity2> {
		/**
		 * The parsed record. mapUidToId has already written some *_id fields into it before the
		 * failure, and a retry maps them again from the uid fields, which stay in place.
		 */
		public JSONObject object;
		public String tableName;
		public String uidKey;
		public E entity;

		public DeferredRecord(JSONObject object, String tableName, String uidKey, E entity) {
			this.object = object;
			this.tableName = tableName;
			this.uidKey = uidKey;
			this.entity = entity;
		}
	}

	/**
	 * Shorthand that passes required=true to the four-argument overload.
	 */
	public static List<String> optStringList(List<String> list, String name, JSONObject jsonObject) throws AppException {
		return optStringList(list, name, jsonObject, true);
	}

	public static List<String> optStringList(List<String> list, String name, JSONObject jsonObject, boolean required) throws AppException {
		try {
			// An absent or non-array value gives null here, so the caller's list comes back
			// unchanged. A present array replaces it with a new list of its elements in order,
			// e.g. ["a","b"] gives [a, b].
			JSONArray array = jsonObject.optJSONArray(name);
			if (array != null) {
				list = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					String item = (String) array.get(i);
					list.add(item);
				}
			}
		} catch (JSONException e) {
			// The key name is passed as a message argument so the error says which field could not
			// be read.
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, list, required);
		return list;
	}

	public static boolean optBoolean(boolean flag, String name, JSONObject jsonObject) throws AppException {
		try {
			// An absent key keeps the caller's flag. A present null or false gives false, and true
			// gives true. A value getBoolean can't read as a boolean is reported as gen_json_error
			// with the field name.
			if (jsonObject.has(name)) {
				if ((jsonObject.isNull(name)) || (!jsonObject.getBoolean(name))) {
					flag = false;
				} else {
					flag = true;
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}
		return flag;
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// IMPORTING DATA FROM STREAM
	// ----------------------------------------------------------------------------------------------------------------------------

	private static JsonReader createReader(InputStream is) {
		// Wraps the stream as UTF-8 for android.util.JsonReader. Returns null, after logging, only
		// when the encoding is unsupported.
		JsonReader jsonReader;
        try {
            jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
	        Log.debugWithThrowable("JsonLoader", "no utf encoding on device, wtf?!?!?", e);
            jsonReader = null;
        }
		return jsonReader;
	}

	/**
	 * Scans the keys at the reader's current level for one equal to name, ignoring case. It
	 * returns that key's value only if it is a JSON string; a matching key with a number, boolean,
	 * null or container yields null instead of continuing the search. The reader is closed in
	 * finally on every path, so callers must not use it afterwards.
	 */
	private static String readFieldValue(String name, JsonReader jsonReader) throws IOException {
		try {
			JsonToken token = jsonReader.peek();
			// Lets callers pass a reader either before the object's brace or already inside it, as
			// findDatasetValue does after its own beginObject.
			if (token == JsonToken.BEGIN_OBJECT) {
				jsonReader.beginObject();
			}
			while (jsonReader.hasNext()) {
				String value;
				// A key that doesn't match only consumes the name. Its value is consumed on the
				// next pass by the container cases, which open it and let skipJsonValue finish it,
				// or by the scalar cases.
				switch (token = jsonReader.peek()) {
					case BEGIN_OBJECT:
						jsonReader.beginObject();
						skipJsonValue(jsonReader);
						break;
					case END_OBJECT:
						jsonReader.endObject();
						break;
					case BEGIN_ARRAY:
						jsonReader.beginArray();
						skipJsonValue(jsonReader);
						break;
					case END_ARRAY:
						jsonReader.endArray();
						break;
					case END_DOCUMENT:
						return null;
					case NAME:
						String key = jsonReader.nextName();
						// The first key that matches wins, so "Name" and "name" in the same object
						// resolve to whichever comes first.
						if (name.equalsIgnoreCase(key)) {
							token = jsonReader.peek();
							if (token == JsonToken.STRING) {
								value = jsonReader.nextString();

								return value;
							}

							return null;
						}
						break;
					case BOOLEAN:
					case NULL:
					case STRING:
					case NUMBER:
						jsonReader.skipValue();
				}

			}
		} finally {
			if (jsonReader != null) {
				jsonReader.close();
			}
		}
		return null;

	}

	/**
	 * Imports the records of one table. It walks root keys until "dataset", then table arrays
	 * until one whose name equals tableName ignoring case, builds and syncs an entity of clazz for
	 * each object in it, and returns right after that table without reading further. If no table
	 * matches, it completes without importing anything. Any other failure, including an unresolved
	 * reference outside bil_invoice, ends the import wrapped in AppException naming the table.
	 */
	public static <E extends Entity2> void importDataset(InputStream is, Class<E> clazz, String tableName, String uidKeyName)
			throws AppException {

		JsonReader jsonReader = createReader(is);

		List<DeferredRecord<E>> deferredRecords = new ArrayList<>();

		try {

			// The root must be a JSON object; anything else throws and is reported as
			// gen_json_table_error_progress.
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {

				String name = jsonReader.nextName();
				if ("dataset".equalsIgnoreCase(name)) {

					jsonReader.beginObject();

					JsonToken token = jsonReader.peek();
					// END_DOCUMENT is checked as well, so a stream cut off inside the dataset
					// stops this loop.
					while (!(token == JsonToken.END_OBJECT || token == JsonToken.END_DOCUMENT)) {

						String table = jsonReader.nextName();
						if (tableName.equalsIgnoreCase(table)) {

							jsonReader.beginArray();

							token = jsonReader.peek();
							// Only objects become entities; other elements of the array, such as
							// nulls, are skipped.
							while (!(token == JsonToken.END_ARRAY)) {
								if (token == JsonToken.BEGIN_OBJECT) {
									JSONObject jsonObject = readJsonObject(jsonReader);

									// Unless AppSettings.isUseUniqueOib() is set, partners are
									// matched by uid and then by oib through resolvePartner. A
									// failed reference in this branch is not deferred and ends the
									// import.
									if (clazz == Partner.class) {
										Partner partner = new Partner();
										partner = !AppSettings.isUseUniqueOib() ? resolvePartner(jsonObject, partner, tableName, uidKeyName) : resolveEntity(jsonObject, partner, tableName, uidKeyName);
										partner.sync();
									} else {
										// newInstance needs an accessible no-argument constructor
										// on clazz. resolveEntity may return an already stored
										// instance in place of this one.
										E entity = clazz.newInstance();
										try {
											entity = resolveEntity(jsonObject, entity, tableName, uidKeyName);
											entity.sync();
										} catch (ServiceException ex) {
											if (tableName.equals("bil_invoice")) {
												Log.debugWithThrowable("JsonLoader", "fixUidKeys didn't find uid", ex);
												deferredRecords.add(new DeferredRecord<E>(jsonObject, tableName, uidKeyName, entity));
											} else {
												throw ex;
											}
										}
									}
								} else {
									jsonReader.skipValue();
								}

								token = jsonReader.peek();
							}

							if (token == JsonToken.END_ARRAY) {
								jsonReader.endArray();
							}

							// The first retry pass uses resolveUidEntity, which maps every
							// reference except canceled_by_invoice_uid. A deferred invoice whose
							// only open reference is that field therefore gets stored, even when
							// the invoice it points to was deferred too.
							for (DeferredRecord<E> deferred : deferredRecords) {
								E entity = clazz.newInstance();
								entity = resolveUidEntity(deferred.object, entity, deferred.tableName, deferred.uidKey);
								entity.sync();
							}

							// The second pass imports the same records again through
							// fixInvoiceKeys. Now that the first pass has stored them,
							// canceled_by_invoice_uid can resolve between them; a reference still
							// missing here throws and ends the import.
							for (DeferredRecord<E> deferred : deferredRecords) {
								E entity = clazz.newInstance();
								entity = resolveEntity(deferred.object, entity, deferred.tableName, deferred.uidKey);
								entity.sync();
							}

							// Returning here leaves later tables and the closing braces unread;
							// the finally block still closes the reader.
							return;
						} else {
							// Skips the value of an unwanted table. Containers are opened here
							// because skipJsonValue expects to start inside one and consumes its
							// closing token.
							token = jsonReader.peek();
							if (token == JsonToken.BOOLEAN || token == JsonToken.STRING || token == JsonToken.NULL || token == JsonToken.NUMBER) {
								jsonReader.skipValue();
							} else if (token == JsonToken.BEGIN_OBJECT) {
								jsonReader.beginObject();
								skipJsonValue(jsonReader);
							} else if (token == JsonToken.BEGIN_ARRAY) {
								jsonReader.beginArray();
								skipJsonValue(jsonReader);
							} else {
								skipJsonValue(jsonReader);
							}
						}

						token = jsonReader.peek();
					}

				} else {
					// Root keys other than dataset are skipped whole.
					jsonReader.skipValue();
				}
			}
		} catch (Exception e) {
			// The cause's message goes in next to the table name, so the user sees both which
			// table failed and why.
			throw new AppException(R.string.gen_json_table_error_progress, e, tableName, e.getMessage());
		} finally {
			try {
				if (jsonReader != null) {
					jsonReader.close();
				}
			} catch (IOException e) {
				// A failure to close is only logged, so it can't replace the exception that ended
				// the import.
				Log.debugWithThrowable("JsonLoader", "error closing JsonReader stream while saving table:" + tableName, e);
			}
		}
	}

	// resolveEntity modifies the objects of the array in place
	public static <E extends Entity2> void importArray(JSONObject jsonObject, Class<E> clazz, String tableName, String uidKeyName)
			throws AppException {

		// Runs the same resolve-and-sync step as importDataset over an already parsed object whose
		// tableName key holds the array. An absent key imports nothing. There is no deferral: an
		// unresolved reference stops the loop, so elements after it are not imported, and the
		// error is wrapped in AppException.
		try {
			if (jsonObject.has(tableName)) {
				JSONArray array = jsonObject.getJSONArray(tableName);

				List<E> entities = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					E entity = clazz.newInstance();

					entity = resolveEntity(item, entity, tableName, uidKeyName);
					entity.sync();
					entities.add(entity);
				}
			}
		} catch (Exception e) {
			throw new AppException(R.string.gen_json_table_error_progress, e, tableName, e.getMessage());
		}
	}

	/**
	 * Import data from JSON stream, but only records that match the date range.
	 */
	public static <E extends Entity2> void importDatasetByDate(InputStream is, Class<E> clazz, String tableName,
																	String uidKeyName, String dateFieldName, Date fromDate, Date toDate)
			throws AppException {

		// Streams the document exactly as importDataset does. The one difference is a date check
		// on each object before it is resolved, and only records that pass it can be deferred.
		JsonReader jsonReader = createReader(is);

		List<DeferredRecord<E>> deferredRecords = new ArrayList<>();

		try {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {

				String name = jsonReader.nextName();
				if ("dataset".equalsIgnoreCase(name)) {

					jsonReader.beginObject();

					JsonToken token = jsonReader.peek();
					while (!(token == JsonToken.END_OBJECT || token == JsonToken.END_DOCUMENT)) {

						String table = jsonReader.nextName();
						if (tableName.equalsIgnoreCase(table)) {

							jsonReader.beginArray();

							token = jsonReader.peek();
							while (!(token == JsonToken.END_ARRAY)) {
								if (token == JsonToken.BEGIN_OBJECT) {
									JSONObject jsonObject = readJsonObject(jsonReader);

									// Check if record matches date range
									boolean matchesDateRange = true;
									// A record without the date field, or with null there, keeps
									// matchesDateRange true and is imported.
									if (jsonObject.has(dateFieldName) && !jsonObject.isNull(dateFieldName)) {
										try {
											String dateStr = jsonObject.getString(dateFieldName);
											// Parse date (format: yyyy-MM-dd HH:mm:ss)
											java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
											// The pattern is applied in the device's default time
											// zone. Text that doesn't fit it, such as a date
											// without a time, makes parse throw and sends the
											// record to the catch below.
											Date recordDate = sdf.parse(dateStr);

											if (fromDate != null) {
												// Set time to start of day for fromDate
												java.util.Calendar calFrom = java.util.Calendar.getInstance();
												calFrom.setTime(fromDate);
												calFrom.set(java.util.Calendar.HOUR_OF_DAY, 0);
												calFrom.set(java.util.Calendar.MINUTE, 0);
												calFrom.set(java.util.Calendar.SECOND, 0);
												calFrom.set(java.util.Calendar.MILLISECOND, 0);
												// The lower bound is inclusive and ignores
												// fromDate's own time of day: a record stamped at
												// midnight on that day passes, one stamped a second
												// earlier does not.
												matchesDateRange = !recordDate.before(calFrom.getTime());
											}

											// The && skips the upper check once the lower bound
											// has already rejected the record.
											if (toDate != null && matchesDateRange) {
												// Set time to end of day for toDate
												java.util.Calendar calTo = java.util.Calendar.getInstance();
												calTo.setTime(toDate);
												calTo.set(java.util.Calendar.HOUR_OF_DAY, 23);
												calTo.set(java.util.Calendar.MINUTE, 59);
												calTo.set(java.util.Calendar.SECOND, 59);
												calTo.set(java.util.Calendar.MILLISECOND, 999);
												// Inclusive to the last millisecond of toDate's day.
												// When fromDate and toDate fall on the same day, the
												// whole of that day is selected.
												matchesDateRange = !recordDate.after(calTo.getTime());
											}
										} catch (Exception e) {
											Log.debug("JsonLoader", "Error parsing date for filtering: " + e.getMessage());
											// A record whose date can't be parsed is included
											matchesDateRange = true;
										}
									}

									// readJsonObject has already consumed a rejected record from
									// the stream, so leaving it out needs no reader call.
									if (matchesDateRange) {
										E entity = clazz.newInstance();
										try {
											entity = resolveEntity(jsonObject, entity, tableName, uidKeyName);
											entity.sync();
										} catch (ServiceException ex) {
											if (tableName.equals("bil_invoice")) {
												Log.debugWithThrowable("JsonLoader", "fixUidKeys didn't find uid", ex);
												deferredRecords.add(new DeferredRecord<E>(jsonObject, tableName, uidKeyName, entity));
											} else {
												throw ex;
											}
										}
									}
								} else {
									jsonReader.skipValue();
								}

								token = jsonReader.peek();
							}

							if (token == JsonToken.END_ARRAY) {
								jsonReader.endArray();
							}

							for (DeferredRecord<E> deferred : deferredRecords) {
								E entity = clazz.newInstance();
								entity = resolveUidEntity(deferred.object, entity, deferred.tableName, deferred.uidKey);
								entity.sync();
							}

							for (DeferredRecord<E> deferred : deferredRecords) {
								E entity = clazz.newInstance();
								entity = resolveEntity(deferred.object, entity, deferred.tableName, deferred.uidKey);
								entity.sync();
							}

							return;
						} else {
							token = jsonReader.peek();
							if (token == JsonToken.BOOLEAN || token == JsonToken.STRING || token == JsonToken.NULL || token == JsonToken.NUMBER) {
								jsonReader.skipValue();
							} else if (token == JsonToken.BEGIN_OBJECT) {
								jsonReader.beginObject();
								skipJsonValue(jsonReader);
							} else if (token == JsonToken.BEGIN_ARRAY) {
								jsonReader.beginArray();
								skipJsonValue(jsonReader);
							} else {
								skipJsonValue(jsonReader);
							}
						}

						token = jsonReader.peek();
					}

				} else {
					jsonReader.skipValue();
				}
			}
		} catch (Exception e) {
			throw new AppException(R.string.gen_json_table_error_progress, e, tableName, e.getMessage());
		} finally {
			try {
				if (jsonReader != null) {
					jsonReader.close();
				}
			} catch (IOException e) {
				Log.debugWithThrowable("JsonLoader", "error closing JsonReader stream while saving table:" + tableName, e);
			}
		}
	}

	// imports only the records whose idFieldName value is contained in allIds
	public static <E extends Entity2> void importDatasetByIds(InputStream is, Class<E> clazz, String tableName, String uidKeyName, String idFieldName, ArrayList<String> allIds)
			throws AppException {

		// A null or empty id list returns before the stream is wrapped or read, so is is left
		// untouched and open.
		if (allIds == null || allIds.isEmpty()) {
			return;
		}

		JsonReader jsonReader = createReader(is);

		List<DeferredRecord<E>> deferredRecords = new ArrayList<>();
		try {

			jsonReader.beginObject();
			while (jsonReader.hasNext()) {

				String name = jsonReader.nextName();
				if ("dataset".equalsIgnoreCase(name)) {

					jsonReader.beginObject();

					JsonToken token = jsonReader.peek();
					while (!(token == JsonToken.END_OBJECT || token == JsonToken.END_DOCUMENT)) {

						String table = jsonReader.nextName();
						if (tableName.equalsIgnoreCase(table)) {

							jsonReader.beginArray();

							token = jsonReader.peek();
							while (!(token == JsonToken.END_ARRAY)) {
								if (token == JsonToken.BEGIN_OBJECT) {
									JSONObject jsonObject = readJsonObject(jsonReader);
									// readJsonObject stores numbers as doubles, so a numeric id 5
									// comes back from getString as "5.0" and must be in allIds in
									// that form. String ids are compared exactly and
									// case-sensitively.
									if (jsonObject.has(idFieldName) && !jsonObject.isNull(idFieldName)) {
										String recordId = jsonObject.getString(idFieldName);
										if (!allIds.contains(recordId)) {
											// This continue bypasses the peek at the end of the
											// loop body, so the peek is done here. Without it, the
											// loop would not see the END_ARRAY after a rejected
											// last record.
											token = jsonReader.peek();
											continue;
										}
									} else {
										// Records without the id field, or with null there, are
										// left out.
										token = jsonReader.peek();
										continue;
									}

									E entity = clazz.newInstance();
									try {
										entity = resolveEntity(jsonObject, entity, tableName, uidKeyName);
										entity.sync();
									} catch (ServiceException ex) {
										if (tableName.equals("bil_invoice")) {
											Log.debugWithThrowable("JsonLoader", "fixUidKeys didn't find uid", ex);
											deferredRecords.add(new DeferredRecord<E>(jsonObject, tableName, uidKeyName, entity));
										} else {
											throw ex;
										}
									}
								} else {
									jsonReader.skipValue();
								}

								token = jsonReader.peek();
							}

							if (token == JsonToken.END_ARRAY) {
								jsonReader.endArray();
							}

							for (DeferredRecord<E> deferred : deferredRecords) {
								E entity = clazz.newInstance();
								entity = resolveUidEntity(deferred.object, entity, deferred.tableName, deferred.uidKey);
								entity.sync();
							}

							for (DeferredRecord<E> deferred : deferredRecords) {
								E entity = clazz.newInstance();
								entity = resolveEntity(deferred.object, entity, deferred.tableName, deferred.uidKey);
								entity.sync();
							}

							return;
						} else {
							token = jsonReader.peek();
							if (token == JsonToken.BOOLEAN || token == JsonToken.STRING || token == JsonToken.NULL || token == JsonToken.NUMBER) {
								jsonReader.skipValue();
							} else if (token == JsonToken.BEGIN_OBJECT) {
								jsonReader.beginObject();
								skipJsonValue(jsonReader);
							} else if (token == JsonToken.BEGIN_ARRAY) {
								jsonReader.beginArray();
								skipJsonValue(jsonReader);
							} else {
								skipJsonValue(jsonReader);
							}
						}

						token = jsonReader.peek();
					}

				} else {
					jsonReader.skipValue();
				}
			}
		} catch (Exception e) {
			throw new AppException(R.string.gen_json_table_error_progress, e, tableName, e.getMessage());
		} finally {
			try {
				if (jsonReader != null) {
					jsonReader.close();
				}
			} catch (IOException e) {
				Log.debugWithThrowable("JsonLoader", "error closing JsonReader stream while saving table:" + tableName, e);
			}
		}
	}

	/**
	 * Imports several tables from one stream in document order. Each dataset table that
	 * uploadRegistry.find recognises is imported with its entry's model class, using entry.name as
	 * the table name and entry.path as the uid key, and its entry is then removed. The registry is
	 * therefore used up by the call, and any entries left afterwards were not fully imported. No
	 * records are deferred here, so an unresolved reference ends the whole call.
	 */
	public static void importTables(InputStream is, final UploadRegistry uploadRegistry) throws AppException {

		JsonReader jsonReader = createReader(is);

		// Holds the table currently being read so the error and close messages can name it. It
		// stays empty until the first table name is read.
		String debugTableName = "";
		try {

			jsonReader.beginObject();
			while (jsonReader.hasNext()) {

				String name = jsonReader.nextName();
				if ("dataset".equalsIgnoreCase(name)) {

					jsonReader.beginObject();

					JsonToken token = jsonReader.peek();
					while (!(token == JsonToken.END_OBJECT || token == JsonToken.END_DOCUMENT)) {

						String tableName = jsonReader.nextName();
						debugTableName = tableName;

						UploadRegistry.UploadEntry entry = uploadRegistry.find(tableName);

						if (entry != null) {
							jsonReader.beginArray();

							token = jsonReader.peek();
							while (!(token == JsonToken.END_ARRAY)) {
								if (token == JsonToken.BEGIN_OBJECT) {
									JSONObject object = readJsonObject(jsonReader);

									Class<? extends Entity2> clazz = entry.modelClass;
									if (clazz == Partner.class) {
										// An am_warehouse record that has warehouse_uid but no
										// partner_uid gets that value moved to partner_uid. With
										// warehouse_uid removed, fixUidKeys no longer tries the
										// warehouse_uid to warehouse_id mapping for it.
										if (entry.name.equalsIgnoreCase("am_warehouse") && object.has("warehouse_uid") && !object.has("partner_uid")) {
											object.put("partner_uid", object.get("warehouse_uid"));
											object.remove("warehouse_uid");
										}

										Partner partner = new Partner();
										partner = !AppSettings.isUseUniqueOib() ? resolvePartner(object, partner, entry.name, entry.path) : resolveEntity(object, partner, entry.name, entry.path);
										partner.sync();
									} else {
										Entity2 jsonSyncable = clazz.newInstance();
										// What gets synced is resolveEntity's result, not
										// jsonSyncable, because resolveEntity may return the
										// stored entity with the same uid.
										resolveEntity(object, jsonSyncable, entry.name, entry.path).sync();
									}
								} else {
									jsonReader.skipValue();
								}

								token = jsonReader.peek();
							}

							if (token == JsonToken.END_ARRAY) {
								jsonReader.endArray();
							}

							uploadRegistry.remove(entry);

							// Reading stops as soon as every registered table has been imported,
							// leaving the rest of the stream unread.
							if (uploadRegistry.size() <= 0) {
								return;
							}
						} else {
							token = jsonReader.peek();
							if (token == JsonToken.BOOLEAN || token == JsonToken.STRING || token == JsonToken.NULL || token == JsonToken.NUMBER) {
								jsonReader.skipValue();
							} else if (token == JsonToken.BEGIN_OBJECT) {
								jsonReader.beginObject();
								skipJsonValue(jsonReader);
							} else if (token == JsonToken.BEGIN_ARRAY) {
								jsonReader.beginArray();
								skipJsonValue(jsonReader);
							} else {
								skipJsonValue(jsonReader);
							}
						}

						token = jsonReader.peek();
					}

				} else {
					jsonReader.skipValue();
				}
			}
		} catch (Exception e) {
			throw new AppException(R.string.gen_json_table_error_progress, e, debugTableName, e.getMessage());
		} finally {
			try {
				if (jsonReader != null) {
					jsonReader.close();
				}
			} catch (IOException e) {
				Log.debugWithThrowable("JsonLoader", "error closing JsonReader stream while saving table:" + debugTableName, e);
			}
		}
	}

	public static void changeCompanyUnit(String cuUid) {
		// Points the current POS device at the company unit with uid cuUid: the device's
		// companyUnitId is changed and saved, then AppSettings is updated with the unit. Nothing
		// changes when the uid is unknown (logged as a warning), when there is no current device,
		// or when the device already has that unit's rowId.
		CompanyUnit cu = new CompanyUnit().get(cuUid);
		if (cu != null) {
			PosDevice currentPosDevice = AppSettings.getPosDevice();
			if (currentPosDevice != null) {
				if (!cu.rowId.equals(currentPosDevice.companyUnitId)) {
                    Log.info("JsonLoader", "Changing company unit from " + currentPosDevice.companyUnitId + " to " + cu.rowId);

					currentPosDevice.companyUnitId = cu.rowId;
					currentPosDevice.save();

					AppSettings.setCompanyUnitId(cu, false);
				} else {
                    Log.debug("JsonLoader", "No change of company unit " + cuUid);
				}
			}
		} else {
            Log.warn("JsonLoader", "Unknown company unit " + cuUid);
		}
	}

	/**
	 * Builds an org.json JSONArray from the stream, recursing into nested arrays and into objects
	 * through readJsonObject. It accepts a reader before the '[' or just inside it, and consumes
	 * the matching ']' so the caller's next peek sees the token after the array. Numbers are read
	 * with nextDouble, so 3 becomes 3.0 and integers beyond 2^53 lose precision.
	 */
	private static JSONArray readJsonArray(JsonReader jsonReader) throws IOException, JSONException {

		JSONArray ret = new JSONArray();

		JsonToken token = jsonReader.peek();
		if (token == JsonToken.BEGIN_ARRAY) {
			jsonReader.beginArray();
			token = jsonReader.peek();
		}
		while (!(token == JsonToken.END_ARRAY || token == JsonToken.END_DOCUMENT)) {

			switch (token) {
			case BEGIN_OBJECT:
				ret.put(readJsonObject(jsonReader));
				break;
			case BEGIN_ARRAY:
				ret.put(readJsonArray(jsonReader));
				break;
			case STRING:
				ret.put(jsonReader.nextString());
				break;
			case BOOLEAN:
				ret.put(jsonReader.nextBoolean());
				break;
			case NULL:
				ret.put(JSONObject.NULL);
				jsonReader.nextNull();
				break;
			case NUMBER:
				ret.put(jsonReader.nextDouble());
				break;
			default:
				jsonReader.skipValue();
			}

			token = jsonReader.peek();
		}

		if (token == JsonToken.END_ARRAY) {
			jsonReader.endArray();
		}

		return ret;
	}

	/**
	 * Counterpart of readJsonArray for objects, and the parser behind every imported record. It
	 * reads name/value pairs into a JSONObject, recursing into nested containers, and consumes the
	 * closing brace. A repeated key keeps its last value, because put replaces it. Numbers become
	 * doubles, so {"qty":2} yields 2.0, which getInt later reads as 2 and getString as "2.0".
	 */
	private static JSONObject readJsonObject(JsonReader jsonReader) throws IOException, JSONException {

		JSONObject ret = new JSONObject();

		JsonToken token = jsonReader.peek();
		if (token == JsonToken.BEGIN_OBJECT) {
			jsonReader.beginObject();
			token = jsonReader.peek();
		}
		// END_DOCUMENT also ends the loop, so a cut-off stream returns the fields read so far.
		while (!(token == JsonToken.END_OBJECT || token == JsonToken.END_DOCUMENT)) {

			String name = jsonReader.nextName();

			token = jsonReader.peek();
			switch (token) {
			case BEGIN_OBJECT:
				ret.put(name, readJsonObject(jsonReader));
				break;
			case BEGIN_ARRAY:
				ret.put(name, readJsonArray(jsonReader));
				break;
			case STRING:
				ret.put(name, jsonReader.nextString());
				break;
			case BOOLEAN:
				ret.put(name, jsonReader.nextBoolean());
				break;
			case NULL:
				ret.put(name, JSONObject.NULL);
				jsonReader.nextNull();
				break;
			case NUMBER:
				ret.put(name, jsonReader.nextDouble());
				break;
			default:
				jsonReader.skipValue();
			}

			token = jsonReader.peek();
		}
		if (token == JsonToken.END_OBJECT) {
			jsonReader.endObject();
		}

		return ret;
	}

	/**
	 * Returns null when the table isn't in the dataset, and an empty list for an empty array.
	 * Objects are mapped with Gson. Scalars are kept only when the token type fits clazz
	 * (String, Integer, Long, Double, Boolean); anything else is skipped.
	 */
	public static <T> ArrayList<T> readObjectList(String tableName, InputStream is, Class<T> clazz) throws AppException {

		// A new Gson is made per call and maps each record object onto clazz by field name, with
		// default settings.
		Gson jsonMapper = new Gson();
		com.google.gson.stream.JsonReader reader = null;

		try {
			// Gson's own streaming reader is used so that jsonMapper.fromJson can consume each
			// object straight from the stream.
			reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is, "UTF-8"));

			reader.beginObject();
			while (reader.hasNext()) {

				String name = reader.nextName();
				if ("dataset".equalsIgnoreCase(name)) {

					reader.beginObject();
					com.google.gson.stream.JsonToken token = reader.peek();
					while (!(token == com.google.gson.stream.JsonToken.END_OBJECT || token == com.google.gson.stream.JsonToken.END_DOCUMENT)) {

						String table = reader.nextName();
						if (tableName.equalsIgnoreCase(table)) {

							reader.beginArray();
							token = reader.peek();

							ArrayList<T> objects = new ArrayList<>();
							while (!(token == com.google.gson.stream.JsonToken.END_ARRAY || token == com.google.gson.stream.JsonToken.END_DOCUMENT)) {
								if (token == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
									// fromJson reads exactly one object and leaves the reader on
									// the token after it, which the peek at the end of the loop
									// then sees.
									T jsonSyncable = jsonMapper.fromJson(reader, clazz);
									objects.add(jsonSyncable);
								} else if (token == com.google.gson.stream.JsonToken.STRING && clazz == String.class) {
									// Each unchecked cast is guarded by the clazz test before it.
									// A token that doesn't fit the reader call, e.g. 1.5 with
									// clazz Integer, makes nextInt throw and ends the whole read
									// in AppException.
									T str = (T) reader.nextString();
									objects.add(str);
								} else if (token == com.google.gson.stream.JsonToken.NUMBER && clazz == Integer.class) {
									T in = (T) (Integer) reader.nextInt();
									objects.add(in);
								} else if (token == com.google.gson.stream.JsonToken.NUMBER && clazz == Long.class) {
									T in = (T) (Long) reader.nextLong();
									objects.add(in);
								} else if (token == com.google.gson.stream.JsonToken.NUMBER && clazz == Double.class) {
									T in = (T) (Double) reader.nextDouble();
									objects.add(in);
								} else if (token == com.google.gson.stream.JsonToken.BOOLEAN && clazz == Boolean.class) {
									T in = (T) (Boolean) reader.nextBoolean();
									objects.add(in);
								} else {
									reader.skipValue();
								}

								token = reader.peek();
							}

							if (token == com.google.gson.stream.JsonToken.END_ARRAY) {
								reader.endArray();
							}

							// Only the first table whose name equals tableName is returned; the
							// rest of the stream stays unread and the reader is closed in finally.
							return objects;
						} else {
							token = reader.peek();
							if (token == com.google.gson.stream.JsonToken.BOOLEAN || token == com.google.gson.stream.JsonToken.STRING || token == com.google.gson.stream.JsonToken.NULL || token == com.google.gson.stream.JsonToken.NUMBER) {
								reader.skipValue();
							} else if (token == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
								reader.beginObject();
								// This skipValue is the class's own helper for the Gson reader,
								// not reader.skipValue. It expects the container to be open
								// already and consumes its close.
								skipValue(reader);
							} else if (token == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
								reader.beginArray();
								skipValue(reader);
							} else {
								skipValue(reader);
							}
						}

						token = reader.peek();
					}

				} else {
					reader.skipValue();
				}
			}

		} catch (Exception e) {
			throw new AppException(R.string.gen_json_table_error_progress, e, tableName, e.getMessage());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				Log.debugWithThrowable("JsonLoader", "error closing JsonReader stream while parsing objects:" + tableName, e);
			}
		}

		// Reached when the root has no dataset key or the dataset has no table whose name equals
		// tableName.
		return null;
	}

	public static String findDatasetValue(String name, InputStream is) {

		// Returns the string value of a key directly inside the root's dataset object. It gives
		// null when there is no dataset, the key isn't found, the value isn't a string, or an
		// IOException occurs (logged). Root keys before dataset are skipped; readFieldValue closes
		// the reader, and the finally closes it as well.
		JsonReader jsonReader = createReader(is);

		try {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String nextName = jsonReader.nextName();

				if ("dataset".equalsIgnoreCase(nextName)) {
					jsonReader.beginObject();

					return readFieldValue(name, jsonReader);
				}
				jsonReader.skipValue();
			}
		} catch (IOException e) {
			Log.debugWithThrowable("JsonLoader", "error parsing json stream while fetching:" + name, e);
		} finally {
			if (jsonReader != null) {
				try {
					jsonReader.close();
				} catch (IOException e) {
					Log.debugWithThrowable("JsonLoader", "error closing JsonReader stream while fetching:" + name, e);
				}
			}
		}

		return null;
	}

	public static String findValue(String name, InputStream is) {

		// The same lookup over the root object's own keys, with no dataset step. IO errors are
		// logged and give null; the reader is closed inside readFieldValue.
		JsonReader jsonReader = createReader(is);

		try {
			return readFieldValue(name, jsonReader);
		} catch (IOException e) {
			Log.debugWithThrowable("JsonLoader", "error parsing json stream while fetching:" + name, e);
		}

		return null;
	}

	// here resolveEntity modifies 'jsonObject' and 'entity' so should be used cautiously
	private static <E extends Entity2> E resolveEntity(JSONObject jsonObject, E entity, String tableName, String uidKeyName) throws AppException, JSONException {

		// References are rewritten first, so fromJson sees local *_id values. An unknown reference
		// throws here, before any lookup, and the ids written before it stay on jsonObject. Then
		// the stored entity with the uidKeyName value is filled from the record, or, when none
		// exists, the entity passed in is filled. Either way the caller must sync the result. A
		// record without uidKeyName makes getString throw JSONException.
		fixInvoiceKeys(jsonObject, tableName, uidKeyName);

		Entity2 jsonSyncable = entity.get(jsonObject.getString(uidKeyName));
		E ret;
		if (jsonSyncable != null) {
			jsonSyncable.fromJson(jsonObject);

			ret = (E)jsonSyncable;
		}
		else {
			entity.fromJson(jsonObject);
			ret = entity;
		}

		return ret;
	}

	// here resolveUidEntity modifies 'jsonObject' and 'entity' so should be used cautiously
	private static <E extends Entity2> E resolveUidEntity(JSONObject jsonObject, E entity, String tableName, String uidKeyName) throws AppException, JSONException {

		// Differs from resolveEntity only in calling fixUidKeys, which leaves
		// canceled_by_invoice_uid unmapped. The importers' retry loops use it as their first pass,
		// so invoices that point at each other through that field can all be stored before the
		// second pass.
		fixUidKeys(jsonObject, tableName, uidKeyName);

		Entity2 jsonSyncable = entity.get(jsonObject.getString(uidKeyName));
		E ret;
		if (jsonSyncable != null) {
			jsonSyncable.fromJson(jsonObject);

			ret = (E)jsonSyncable;
		}
		else {
			entity.fromJson(jsonObject);
			ret = entity;
		}

		return ret;
	}

	private static Partner resolvePartner(JSONObject jsonObject, Partner entity, String tableName, String uidKeyName) throws AppException, JSONException {

		// Looks the partner up by uid first. Only if that fails and the record has an oib that
		// Format.isEmpty doesn't reject does it search by the trimmed oib. So an oib of " 123 " is
		// passed to findByOib as "123", and a partner found that way, though stored under another
		// uid, is filled from the record in place of the new instance. The log line shows both
		// uids.
		fixInvoiceKeys(jsonObject, tableName, uidKeyName);

		Partner ret = entity.get(jsonObject.getString(uidKeyName));

		if (ret == null && jsonObject.has("oib") && !Format.isEmpty(jsonObject.getString("oib"))) {
			String oib = jsonObject.getString("oib").trim();
			ret = Partner.findByOib(oib);

			if (ret != null) {
				Log.info("JsonLoader", "Found partner by OIB '" + oib + "' with local uid='" + ret.partnerUid + "', cloud uid='" + jsonObject.getString(uidKeyName) + "'");
			}
		}

		if (ret != null) {
			ret.fromJson(jsonObject);
		}
		else {
			entity.fromJson(jsonObject);

			ret = entity;
		}

		return ret;
	}

	/**
	 * com.google.gson.stream.JsonReader counterpart of skipJsonValue with the same contract: the container is already
	 * open, and the matching close is consumed before returning.
	 */
	private static void skipValue(com.google.gson.stream.JsonReader jsonReader) throws IOException {
		// Each nested container is opened here and handled by a recursive call, which returns
		// after consuming its close. The loop then continues at this level until this container's
		// own close. END_DOCUMENT stops it without error on a cut-off stream.
		com.google.gson.stream.JsonToken token = jsonReader.peek();

		while (!(token == com.google.gson.stream.JsonToken.END_DOCUMENT)) {

			switch (token) {
			case BEGIN_ARRAY:
				jsonReader.beginArray();
				skipValue(jsonReader);
				break;
			case END_ARRAY:
				jsonReader.endArray();
				return;
			case BEGIN_OBJECT:
				jsonReader.beginObject();
				skipValue(jsonReader);
				break;
			case END_OBJECT:
				jsonReader.endObject();
				return;
			case NAME:
				jsonReader.nextName();
				break;
			default:
				jsonReader.skipValue();
			}

			token = jsonReader.peek();
		}
	}

	/**
	 * Skips the rest of a container the caller has already opened on the android.util reader,
	 * including its closing bracket. For example, after beginObject on {"a":[1,2],"b":3} it steps
	 * over a, opens and recurses through the array, steps over b and 3, then consumes '}' and
	 * returns.
	 */
	private static void skipJsonValue(JsonReader jsonReader) throws IOException {
		JsonToken token = jsonReader.peek();

		while (!(token == JsonToken.END_DOCUMENT)) {

			switch (token) {
			case BEGIN_ARRAY:
				jsonReader.beginArray();
				skipJsonValue(jsonReader);
				break;
			case END_ARRAY:
				jsonReader.endArray();
				return;
			case BEGIN_OBJECT:
				jsonReader.beginObject();
				skipJsonValue(jsonReader);
				break;
			case END_OBJECT:
				jsonReader.endObject();
				return;
			case NAME:
				jsonReader.nextName();
				break;
			default:
				jsonReader.skipValue();
			}

			token = jsonReader.peek();
		}
	}

	private static <E extends Entity2> void mapUidToId(JSONObject jsonObject, E entity, String tableName, String uidKeyName, String idKeyName, String origUidKeyName) throws AppException {
		// For one reference pair, mapUidToId adds idKeyName next to uidKeyName and leaves the uid
		// field in place. A known uid gives that row's rowId, a JSON null gives a null id, and an
		// absent field leaves the object alone. The pair is skipped when its field is the record's
		// own uid key, so importing a Product keyed by product_uid doesn't try to resolve the
		// record to itself. An unknown uid throws ServiceException with table, field and value,
		// which the importers use to choose deferral.
		if (uidKeyName.equals(origUidKeyName)) {
			return;
		}

		try {
			if (jsonObject.has(uidKeyName)) {
				if (jsonObject.isNull(uidKeyName)) {
					jsonObject.put(idKeyName, JSONObject.NULL);
				} else {
					Entity2 jsonSyncable = entity.get(jsonObject.getString(uidKeyName));
					if (jsonSyncable != null) {
						// rowId is read through Entity, so each class passed in must extend Entity
						// or this cast throws.
						jsonObject.put(idKeyName, ((Entity) jsonSyncable).rowId);
					} else {
						throw new ServiceException(R.string.gen_json_table_error_uid, tableName, uidKeyName, jsonObject.getString(uidKeyName));
					}
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error_uid, e, tableName, uidKeyName);
		}
	}

	private static void checkRequired(String key, Object value, boolean required) throws AppException {
		if (value == null && !required) {
			throw new AppException(R.string.gen_json_error_required, key);
		}
	}

	// If a uidKeyName in jsonObject contains uid, original id fieldname represented with idKeyName receives id of the jsonSyncable entity withocchured uid in the database. If there is no entity with that uid in db, throws ServiceException.
	private static void fixUidKeys(JSONObject jsonObject, String tableName, String uidKeyName) throws AppException {

		// The pairs are tried in this order on the same object, so one record can gain several
		// ids. Product and Partner serve more than one field, and each field present costs one
		// entity.get lookup. The first unknown uid throws and leaves the pairs after it unmapped.
		mapUidToId(jsonObject, new Permission(), tableName, "permission_uid", "permission_id", uidKeyName);
		mapUidToId(jsonObject, new UserGroup(), tableName, "group_uid", "group_id", uidKeyName);
		mapUidToId(jsonObject, new UserEntity(), tableName, "user_uid", "user_id", uidKeyName);
		mapUidToId(jsonObject, new MeasureUnit(), tableName, "measure_uid", "measure_id", uidKeyName);
		mapUidToId(jsonObject, new Product(), tableName, "product_uid", "product_id", uidKeyName);
		mapUidToId(jsonObject, new CompanyUnit(), tableName, "company_unit_uid", "company_unit_id", uidKeyName);
		mapUidToId(jsonObject, new TaxGroup(), tableName, "tax_group_uid", "tax_group_id", uidKeyName);
		mapUidToId(jsonObject, new TaxEntity(), tableName, "tax_uid", "tax_id", uidKeyName);
		mapUidToId(jsonObject, new ItemCategoryEntity(), tableName, "product_category_uid", "product_category_id", uidKeyName);
		mapUidToId(jsonObject, new Partner(), tableName, "warehouse_uid", "warehouse_id", uidKeyName);
		mapUidToId(jsonObject, new Product(), tableName, "child_product_uid", "child_product_id", uidKeyName);
		mapUidToId(jsonObject, new Partner(), tableName, "partner_uid", "partner_id", uidKeyName);
		mapUidToId(jsonObject, new PaymentType(), tableName, "payment_type_uid", "payment_type_id", uidKeyName);
		mapUidToId(jsonObject, new CashRegister(), tableName, "journal_uid", "journal_id", uidKeyName);
		mapUidToId(jsonObject, new Invoice2(), tableName, "invoice_uid", "invoice_id", uidKeyName);
		mapUidToId(jsonObject, new Picture(), tableName, "picture_uid", "picture_id", uidKeyName);
		mapUidToId(jsonObject, new ItemType(), tableName, "setItemType_uid", "setItemType_id", uidKeyName);
		mapUidToId(jsonObject, new DocType(), tableName, "acDocTypeUid", "anDocTypeId", uidKeyName);
		mapUidToId(jsonObject, new Country(), tableName, "acCountryUid", "anCountryId", uidKeyName);
		mapUidToId(jsonObject, new Currency2(), tableName, "acCurrencyUid", "anCurrencyId", uidKeyName);
		mapUidToId(jsonObject, new PostCodeEntity(), tableName, "acPostUid", "anPostId", uidKeyName);
		mapUidToId(jsonObject, new PosDevice(), tableName, "acDeviceUid", "anDevice_id", uidKeyName);
		mapUidToId(jsonObject, new PosDevice(), tableName, "device_uid", "device_id", uidKeyName);
		mapUidToId(jsonObject, new UserEntity(), tableName, "clerk_uid", "clerk_id", uidKeyName);
		mapUidToId(jsonObject, new Partner(), tableName, "prsn3_uid", "prsn3_id", uidKeyName);
		mapUidToId(jsonObject, new Order(), tableName, "order_uid", "order_id", uidKeyName);
		mapUidToId(jsonObject, new InvoiceItem(), tableName, "invoice_item_uid", "invoice_item_id", uidKeyName);
		mapUidToId(jsonObject, new OrderItem(), tableName, "order_item_uid", "order_item_id", uidKeyName);
		mapUidToId(jsonObject, new PosDeviceEnu(), tableName, "enu_device_uid", "enu_device_id", uidKeyName);
		mapUidToId(jsonObject, new CashDeposit(), tableName, "cash_deposit_uid", "cash_deposit_id", uidKeyName);

	}

	// Additionally for Invoice2 handles canceled_by_invoice_uid field that points to same entity type. If such entity is not found
	// by uid, acts as fixUidKeys by throwing ServiceException.
	private static void fixInvoiceKeys(JSONObject jsonObject, String tableName, String uidKeyName) throws AppException {

		fixUidKeys(jsonObject, tableName, uidKeyName);

		// Mapped last, so when it fails, every other reference on the record has already been
		// rewritten.
		mapUidToId(jsonObject, new Invoice2(), tableName, "canceled_by_invoice_uid", "canceled_by_invoice_id", uidKeyName);
	}

	public static <E extends Entity2> E requireEntity(JSONObject jsonObject, E entity, String tableName, String uidKeyName) throws AppException {
		try {
			// A plain lookup with no reference mapping and no merge. It returns the stored entity
			// for the uidKeyName value, throws gen_json_table_error_uid with table, field and
			// value when none exists, and throws gen_json_error_uid when the field itself is
			// missing.
			Entity2 jsonSyncable = entity.get(jsonObject.getString(uidKeyName));

			if (jsonSyncable == null) {
				throw new AppException(R.string.gen_json_table_error_uid, tableName, uidKeyName, jsonObject.getString(uidKeyName));
			}

			return (E) jsonSyncable;
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error_uid, e, tableName, uidKeyName);
		}
	}

	public static Money optTextValue(Money text, String name, JSONObject jsonObject) throws AppException {
		return optTextValue(text, name, jsonObject, true);
	}

	public static Money optTextValue(Money text, String name, JSONObject jsonObject, boolean required) throws AppException {
		try {
			// An absent key keeps the caller's value, and null gives null. Otherwise the string
			// form goes to Money, so a numeric 12.5 arrives as "12.5"; anything Money's
			// constructor throws is not caught here.
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					text = null;
				} else {
					text = new Money(jsonObject.getString(name));
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, text, required);

		return text;
	}

	public static BarcodeType optEnum(BarcodeType type, String name, JSONObject jsonObject) throws AppException {
		return optEnum(type, name, jsonObject, true);
	}

	public static BarcodeType optEnum(BarcodeType type, String name, JSONObject jsonObject, boolean required) throws AppException {
		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					// Unlike most optEnum overloads, fromCode's result isn't checked, so an
					// unknown code yields whatever BarcodeType.fromCode returns for it.
					type = BarcodeType.fromCode(jsonObject.getString(name));
				}
			}
		} catch (JSONException e) {
			// a value that can't be read is treated as missing
			type = null;
		}

		checkRequired(name, type, required);

		return type;
	}

	public static InvoiceType optEnum(InvoiceType type, String name, JSONObject jsonObject, boolean required) throws AppException {


		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					// An unknown code is rejected with gen_json_error_enum_value carrying the
					// field and raw text. That AppException is not a JSONException, so it passes
					// the catch below unchanged; most of the following optEnum overloads follow
					// the same pattern.
					type = InvoiceType.fromCode(jsonObject.getString(name));
					if (type == null) {
						throw new AppException(R.string.gen_json_error_enum_value, name, jsonObject.getString(name));
					}
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, type, required);

		return type;
	}

	public static eu.ralsaren.pantheonra.enums.MeasureUnit optEnum(eu.ralsaren.pantheonra.enums.MeasureUnit type, String name, JSONObject jsonObject, boolean required) throws AppException {


		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					type = eu.ralsaren.pantheonra.enums.MeasureUnit.fromCode(jsonObject.getString(name));
					if (type == null) {
						throw new AppException(R.string.gen_json_error_enum_value, name, jsonObject.getString(name));
					}
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, type, required);

		return type;
	}

	public static OrderType optEnum(OrderType type, String name, JSONObject jsonObject, boolean required) throws AppException {


		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					type = OrderType.fromCode(jsonObject.getString(name));
					if (type == null) {
						throw new AppException(R.string.gen_json_error_enum_value, name, jsonObject.getString(name));
					}
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, type, required);

		return type;
	}

	public static PaymentMethod optEnum(PaymentMethod type, String name, JSONObject jsonObject, boolean required) throws AppException {


		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					type = PaymentMethod.fromCode(jsonObject.getString(name));
					if (type == null) {
						throw new AppException(R.string.gen_json_error_enum_value, name, jsonObject.getString(name));
					}
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, type, required);

		return type;
	}

	public static PremiseType optEnum(PremiseType type, String name, JSONObject jsonObject, boolean required) throws AppException {


		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					type = PremiseType.fromCode(jsonObject.getString(name));
					if (type == null) {
						throw new AppException(R.string.gen_json_error_enum_value, name, jsonObject.getString(name));
					}
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, type, required);

		return type;
	}

	public static PrinterSyncStatus optEnum(PrinterSyncStatus type, String name, JSONObject jsonObject, boolean required) throws AppException {


		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					type = PrinterSyncStatus.fromCode(jsonObject.getString(name));
					if (type == null) {
						throw new AppException(R.string.gen_json_error_enum_value, name, jsonObject.getString(name));
					}
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, type, required);

		return type;
	}

	public static Shift optEnum(Shift type, String name, JSONObject jsonObject, boolean required) throws AppException {


		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					type = Shift.fromCode(jsonObject.getString(name));
					// When fromCode doesn't recognise the text, each Shift is compared with both
					// its code and its toString() text, ignoring case. The value is rejected only
					// if neither matches for any constant.
					if (type == null) {
						String jsonString = jsonObject.getString(name);
						for (Shift shift : Shift.values()) {
							if (shift.getCode().equalsIgnoreCase(jsonString) || shift.toString().equalsIgnoreCase(jsonString)) {
								type = shift;
								break;
							}
						}
					}
					if (type == null) {
						throw new AppException(R.string.gen_json_error_enum_value, name, jsonObject.getString(name));
					}
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, type, required);

		return type;
	}

	public static SyncStatus optEnum(SyncStatus type, String name, JSONObject jsonObject, boolean required) throws AppException {


		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					type = SyncStatus.fromCode(jsonObject.getString(name));
					if (type == null) {
						throw new AppException(R.string.gen_json_error_enum_value, name, jsonObject.getString(name));
					}
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, type, required);

		return type;
	}

	public static TaxType optEnum(TaxType type, String name, JSONObject jsonObject, boolean required) throws AppException {


		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					type = TaxType.fromCode(jsonObject.getString(name));
					if (type == null) {
						throw new AppException(R.string.gen_json_error_enum_value, name, jsonObject.getString(name));
					}
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, type, required);

		return type;
	}

	public static LicenseType optChoice(LicenseType type, String name, JSONObject jsonObject) throws AppException {
		return optChoice(type, name, jsonObject, true);
	}

	public static LicenseType optChoice(LicenseType type, String name, JSONObject jsonObject, boolean required) throws AppException {
		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					type = null;
				} else {
					// As with BarcodeType, the result of fromCode is taken as is, even for a code
					// it doesn't recognise.
					type = LicenseType.fromCode(jsonObject.getString(name));
				}
			}
		} catch (JSONException e) {
			// a value that can't be read is treated as missing
			type = null;
		}

		checkRequired(name, type, required);

		return type;
	}

	public static Integer optInt(Integer value, String name, JSONObject jsonObject) throws AppException {
		return optInt(value, name, jsonObject, true);
	}

	public static Integer optInt(Integer value, String name, JSONObject jsonObject, boolean required) throws AppException {
		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					value = null;
				} else {
					// getInt also accepts numeric strings and drops fractions, so "12" and 12.9
					// both give 12. This is how the doubles stored by readJsonObject come back as
					// ints.
					value = jsonObject.getInt(name);
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, value, required);

		return value;
	}

	public static Long optLong(Long value, String name, JSONObject jsonObject, boolean required) throws AppException {
		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					value = null;
				} else {
					// getLong narrows the same way. For records parsed by readJsonObject the
					// number has already passed through a double, so values above 2^53 arrive
					// rounded.
					value = jsonObject.getLong(name);
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, value, required);

		return value;
	}

	public static String optString(String text, String name, JSONObject jsonObject) throws AppException {
		return optString(text, name, jsonObject, true);
	}

	public static String optString(String text, String name, JSONObject jsonObject, boolean required) throws AppException {
		try {
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					text = null;
				} else {
					// getString turns other values into text, so a number parsed by readJsonObject
					// comes back as e.g. "5.0" and a boolean as "true".
					text = jsonObject.getString(name);
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, text, required);

		return text;
	}

	public static Date optDate(Date value, String name, JSONObject jsonObject) throws AppException {
		return optDate(value, name, jsonObject, true);
	}

	public static Date optDate(Date value, String name, JSONObject jsonObject, boolean required) throws AppException {
		try {
			// An absent key keeps the caller's date and a JSON null gives null, so an explicit
			// null clears a value while a missing key leaves it alone.
			if (jsonObject.has(name)) {
				if (jsonObject.isNull(name)) {
					value = null;
				} else {
					// Parsing is delegated to Format.jsonDateTime. JSONException covers only a
					// missing or unreadable value, not the date text.
					value = Format.jsonDateTime(jsonObject.getString(name));
				}
			}
		} catch (JSONException e) {
			throw new AppException(R.string.gen_json_error, e, name);
		}

		checkRequired(name, value, required);

		return value;
	}
}
