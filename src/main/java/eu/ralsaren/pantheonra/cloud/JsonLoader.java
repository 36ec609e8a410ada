/*
 * Loads records from the cloud's JSON format into local entities and reads single values out of
 * it. The getItem overloads read one typed field from a JSONObject: a missing key returns the
 * caller's current value, JSON null returns null, and most overloads then pass the result to
 * checkNullable, which rejects null when nullable is false. The dataset loaders take a document
 * shaped {"dataset":{"<table>":[rows]}}, either as a JSONObject or streamed from an InputStream
 * with android.util.JsonReader. Each row becomes a JSONObject, its foreign uid columns are swapped
 * for local ids by uidToIdHelper, and the row is loaded into the entity already stored under its
 * uid or into a new instance before saveJson is called. An unresolved uid raises UidError, so
 * referenced tables need to be loaded before the tables that point to them; postponed bil_invoice
 * rows in the single-table stream loaders are the exception. parseObjectsFromDatasetStream instead
 * binds rows to plain classes through Gson.
 */
package eu.ralsaren.pantheonra.cloud;

import android.util.JsonReader;
import android.util.JsonToken;

import com.google.gson.Gson;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Country;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.Group;
import eu.ralsaren.pantheonra.entity.IJsonifiable;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.ItemType;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Permission;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.PostCode;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.CompositeBarCodeType;
import eu.ralsaren.pantheonra.enums.DocTypeType;
import eu.ralsaren.pantheonra.enums.INamed;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.MeasureUnit;
import eu.ralsaren.pantheonra.enums.OrderType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.PremiseType;
import eu.ralsaren.pantheonra.enums.PrinterSyncStatus;
import eu.ralsaren.pantheonra.enums.RSTaxType;
import eu.ralsaren.pantheonra.enums.Shift;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.LicenseType;
import eu.ralsaren.pantheonra.util.Format;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the log tag; all members are static, so the loaders can be called from
 * anywhere without setup.
 */
public class JsonLoader {
	private static final String LOG = "JsonLoader";
	/**
	 * Final gate shared by the getItem readers: a null result passes only when nullable is true,
	 * otherwise the key goes into the error so the message names the field. A missing key whose
	 * fallback member is null fails here as well, not only an explicit JSON null.
	 */
	private static void checkNullable(String key, Object result, boolean nullable) throws PantheonError {
		if (result == null && !nullable)
			throw new PantheonError(R.string.error_cloud_entity_load_not_nullable_arg, key);
	}

	
	/**
	 * Like the other three-argument overloads here, this delegates with nullable true, so a
	 * missing or null value is returned rather than rejected.
	 */
	public static String getItem(String member, String key, JSONObject json) throws PantheonError{
		return getItem(member, key, json, true);
	}
	/**
	 * Three outcomes: key absent returns member unchanged, so a partial row leaves the field as it
	 * was; key present with JSON null returns null; otherwise getString, which in org.json also
	 * turns a number or boolean into its text. Example: member "A" with {"name":null} gives null,
	 * with {} gives "A".
	 */
	public static String getItem(String member, String key, JSONObject json, boolean nullable) throws PantheonError{
		String result = null;
		try {
			if(json.has(key)){
				if(!json.isNull(key)) result = json.getString(key);
			}else{
				result = member;
			}
		} catch (JSONException e) {
			// The JSONException is wrapped with the key so the message says which field could not
			// be read.
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});						
		}
		checkNullable(key, result, nullable);
		return result;
	}
	
	
	public static List<String> getItem(List<String> member, String key, JSONObject json) throws PantheonError{
		return getItem(member, key, json, true);
	}
	/**
	 * Unlike the scalar readers, optJSONArray gives null for an absent key, for a JSON null and
	 * for a value that is not an array, and each of those cases keeps member. A real array is
	 * copied in order into a new list, e.g. ["a","b"] gives [a, b] whatever member held.
	 */
	public static List<String> getItem(List<String> member, String key, JSONObject json, boolean nullable) throws PantheonError{
		List<String> result;
		try{
			JSONArray array = json.optJSONArray(key);
			if(array != null) {
				result = new ArrayList<String>();
				for(int i = 0; i < array.length(); i++) {
					// Each element is cast to String, so the array is expected to hold strings
					// only.
					result.add((String) array.get(i));
				}
			}else result = member;
		}catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		
		checkNullable(key, result, nullable);
		return result;
	}
	
	
	public static Double getItem(Double member, String key, JSONObject json) throws PantheonError{
		return getItem(member, key, json, true);
	}
	/**
	 * Same absent/null/value rule as the String reader; org.json's getDouble also converts a
	 * numeric string, so "2.5" and 2.5 both give 2.5.
	 */
	public static Double getItem(Double member, String key, JSONObject json, boolean nullable) throws PantheonError{
		Double result = null;
		try {
			if(json.has(key)){
				if(!json.isNull(key)) result = json.getDouble(key);
			}else{
				result = member;
			}
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});						
		}
		checkNullable(key, result, nullable);
		return result;
	}
	
	
	public static Integer getItem(Integer member, String key, JSONObject json) throws PantheonError{
		return getItem(member, key, json, true);
	}	
	/**
	 * getInt narrows a fractional number toward zero, e.g. 3.9 gives 3; rows built by
	 * parseJsonObject hold every number as Double and are converted the same way.
	 */
	public static Integer getItem(Integer member, String key, JSONObject json, boolean nullable) throws PantheonError{
		Integer result = null;
		try {
			if(json.has(key)){
				if(!json.isNull(key)) result = json.getInt(key);
			}else{
				result = member;
			}
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});						
		}
		checkNullable(key, result, nullable);
		return result;
	}
	
	
	public static Long getItem(Long member, String key, JSONObject json) throws PantheonError{
		return getItem(member, key, json, true);
	}
	/**
	 * getLong converts from the stored Number, so a Double produced by parseJsonObject is narrowed
	 * to long; the absent/null rule matches the other readers.
	 */
	public static Long getItem(Long member, String key, JSONObject json, boolean nullable) throws PantheonError{
		Long result = null;
		try {
			if(json.has(key)){
				if(!json.isNull(key)) result = json.getLong(key);
			}else{
				result = member;
			}
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});						
		}
		checkNullable(key, result, nullable);
		return result;
	}
	
	
	/**
	 * No nullable variant: a present JSON null gives false rather than member, while an absent key
	 * gives member. Example: member true with {"flag":null} returns false, with {} returns true.
	 */
	public static boolean getItem(boolean member, String key, JSONObject json) throws PantheonError{
		try {
			if(json.has(key)){
				return !json.isNull(key) && json.getBoolean(key);
			}
			return member;
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});						
		}		
	}
	
	
	public static Date getItem(Date member, String key, JSONObject json) throws PantheonError{
		return getItem(member, key, json, true);
	}
	/**
	 * The value is read as text and converted by Format.jsonDateTime; absent keeps member and JSON
	 * null gives null, as in the other readers.
	 */
	public static Date getItem(Date member, String key, JSONObject json, boolean nullable) throws PantheonError{
		Date result = null;
		try {
			if(json.has(key)){
				if(!json.isNull(key)) result = Format.jsonDateTime(json.getString(key));
			}else{
				result = member;
			}
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});			
		}
		checkNullable(key, result, nullable);
		return result;
	}
	
	
	public static BigDecimal getItem(BigDecimal member, String key, JSONObject json) throws PantheonError{
		return getItem(member, key, json, true);
	}
	/**
	 * Building the BigDecimal from the text keeps the digits as sent: "12.30" gives scale 2 with
	 * no binary rounding. Text that is not a number raises NumberFormatException, which is not a
	 * JSONException and so is not wrapped by this catch.
	 */
	public static BigDecimal getItem(BigDecimal member, String key, JSONObject json, boolean nullable) throws PantheonError{
		BigDecimal result = null;
		try {
			if(json.has(key)){
				if(!json.isNull(key)) result = new BigDecimal(json.getString(key));
			}else{
				result = member;
			}
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});						
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	public static BDecimal getItem(BDecimal member, String key, JSONObject json) throws PantheonError {
		return getItem(member, key, json, true);
	}
	/**
	 * Same text-based construction as the BigDecimal reader, into the project's BDecimal type.
	 */
	public static BDecimal getItem(BDecimal member, String key, JSONObject json, boolean nullable) throws PantheonError {
		BDecimal result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = new BDecimal(json.getString(key));
				}
			} else result = member;
		}catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	public static TaxType getItem(TaxType member, String key, JSONObject json) throws PantheonError {
		return getItem(member, key, json, true);
	}
	/**
	 * Strict enum reader: the text goes through fromCode and an unrecognised code throws the enum
	 * error naming key and value, so only a missing key or JSON null can lead to the fallback or
	 * to null.
	 */
	public static TaxType getItem(TaxType member, String key, JSONObject json, boolean nullable) throws PantheonError {
		TaxType result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = TaxType.fromCode(json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = member;
		} catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	
	public static LicenseType getItem(LicenseType member, String key, JSONObject json) throws PantheonError {
		return getItem(member, key, json, true);	
	}
	/**
	 * Lenient enum reader: a code fromCode does not recognise is not rejected, its null goes to
	 * checkNullable and passes when nullable is true. The empty catch leaves result null on a
	 * JSONException, so that null is judged by checkNullable alone.
	 */
	public static LicenseType getItem(LicenseType member, String key, JSONObject json, boolean nullable) throws PantheonError {
		LicenseType result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = LicenseType.fromCode(json.getString(key));
				}
			} else result = member;
		} catch(JSONException e){};
		checkNullable(key, result, nullable);
		return result;
	}
	
	public static CompositeBarCodeType getItem(CompositeBarCodeType member, String key, JSONObject json) throws PantheonError {
		return getItem(member, key, json, true);

	}
	/**
	 * Same lenient handling as the LicenseType reader: unknown codes and JSON errors end as null
	 * and only checkNullable can reject them.
	 */
	public static CompositeBarCodeType getItem(CompositeBarCodeType member, String key, JSONObject json, boolean nullable) throws PantheonError {
		CompositeBarCodeType result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = CompositeBarCodeType.fromCode(json.getString(key));
				}
			} else result = member;
		} catch(JSONException e){};
		checkNullable(key, result, nullable);
		return result;
	}
	

	public static InvoiceType getItem(InvoiceType member, String key, JSONObject json)
		throws PantheonError {
		return getItem(member, key, json, true);
	}
	/**
	 * Strict like the TaxType reader: an unknown invoice type code throws instead of falling back
	 * to member.
	 */
	public static InvoiceType getItem(InvoiceType member, String key, JSONObject json, boolean nullable)
		throws PantheonError{
		InvoiceType result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = InvoiceType.fromCode(json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = member;
		} catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	/**
	 * Strict: an unrecognised order type code raises the enum error rather than returning member;
	 * only the four-argument form exists for this type.
	 */
	public static OrderType getItem(OrderType member, String key, JSONObject json, boolean nullable)
		throws PantheonError{
		OrderType result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = OrderType.fromCode(json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = member;
		} catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	public static Shift getItem(Shift member, String key, JSONObject json) throws PantheonError {
		return getItem(member, key, json, true);
	}
	/**
	 * Lookup runs in two steps: fromCode first, then a case-insensitive match against each
	 * constant's getName() and toString(), the first match winning. The enum error is thrown only
	 * when both fail, so the row may carry either the code or the name in any letter case.
	 */
	public static Shift getItem(Shift member, String key, JSONObject json, boolean nullable) throws PantheonError {
		Shift result = null;
		try {
			if (json.has(key)) {
				if (!json.isNull(key)) {
					result = Shift.fromCode(json.getString(key));
					if (result == null) {
						String jsonString = json.getString(key);
						for	(Shift s : Shift.values()) {
							if	(s.getName().equalsIgnoreCase(jsonString) ||
								s.toString().equalsIgnoreCase(jsonString))
							{
								result = s;
								break;
							}
						}					
					}
					if (result == null) {
						throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
					}
				}
			} else result = member;
		} catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
		

	public static MeasureUnit getItem(MeasureUnit member, String key, JSONObject json) throws PantheonError {
		return getItem(member, key, json, true);
	}
	/**
	 * Strict enum reader with the same absent, null and unknown-code rules as the TaxType reader.
	 */
	public static MeasureUnit getItem(MeasureUnit member, String key, JSONObject json, boolean nullable) throws PantheonError {
		MeasureUnit result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = MeasureUnit.fromCode(json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = member;
		} catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	/**
	 * Built on getItem2: the anonymous NamedParser carries member as the fallback and supplies
	 * RSTaxType.fromCode as parse, which is the only type-specific part.
	 */
	public static RSTaxType getItem(RSTaxType member, String key, JSONObject json, boolean nullable) throws PantheonError {
		return (RSTaxType)getItem2(new NamedParser<RSTaxType>(member){
			@Override 
			public RSTaxType parse(String code) {
				return RSTaxType.fromCode(code);
			}
		}, key, json, nullable);
	}
	

	/**
	 * Strict enum reader for document types; unknown codes throw with key and value.
	 */
	public static DocTypeType getItem(DocTypeType member, String key, JSONObject json, boolean nullable)
		throws PantheonError {
		DocTypeType result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = DocTypeType.fromCode(json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = member;
		} catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	/**
	 * Strict enum reader for premise types; unknown codes throw with key and value.
	 */
	public static PremiseType getItem(PremiseType member, String key, JSONObject json, boolean nullable)
		throws PantheonError{
		PremiseType result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = PremiseType.fromCode(json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = member;
		} catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	public static SyncStatus getItem(SyncStatus member, String key, JSONObject json) throws PantheonError {
		return getItem(member, key, json, true);
	}
	/**
	 * Strict enum reader for sync status; absent keeps member, JSON null gives null, unknown codes
	 * throw.
	 */
	public static SyncStatus getItem(SyncStatus member, String key, JSONObject json, boolean nullable)
		throws PantheonError {
		SyncStatus result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = SyncStatus.fromCode(json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = member;
		} catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	/**
	 * Strict enum reader for printer sync status, following the same three-way rule as the other
	 * strict readers.
	 */
	public static PrinterSyncStatus getItem(PrinterSyncStatus member, String key, JSONObject json, boolean nullable)
		throws PantheonError {
		PrinterSyncStatus result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = PrinterSyncStatus.fromCode(json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = member;
		} catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[] {key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	/**
	 * Finds a static fromCode(String) on clazz by reflection and invokes it with a null receiver.
	 * A missing method, an access problem or an exception from fromCode lands in the catch-all and
	 * is reported as a get_arg error for the key. The unchecked cast to T is not verified, so
	 * clazz has to be the class of T.
	 */
	@Deprecated // use NamedParser (getItem2)
	public static<T extends INamed> T getItem(Class clazz, T member, String key, JSONObject json, boolean nullable)
		throws PantheonError {
		T result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					Method fromCode = clazz.getMethod("fromCode", String.class);
					result = (T)fromCode.invoke(null, json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = member;
		} catch(Exception e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;		
	}
	
	/**
	 * Pairs the fallback value with a code-to-constant conversion, so getItem2 needs neither
	 * reflection nor a separate overload per enum; named is what getItem2 returns when the key is
	 * absent.
	 */
	private static abstract class NamedParser<T extends INamed> {
		T named;
		
		public NamedParser(T named) {
			this.named = named;
		}
		
		public abstract T parse(String code);
	}
	

	/**
	 * Same absent, null and unknown-code rules as the strict enum readers, with both the parser
	 * and the fallback taken from namedParser. It catches Exception, so a runtime failure inside
	 * parse is also reported against the key.
	 */
	public static<T extends INamed> T getItem2(NamedParser<T> namedParser, String key, JSONObject json, boolean nullable)
		throws PantheonError {
		T result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = namedParser.parse(json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = namedParser.named;
		} catch(Exception e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[] {key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	public static PaymentMethod getItem(PaymentMethod member, String key, JSONObject json) throws PantheonError {
		return getItem(member, key, json, true);
	}	
	/**
	 * Strict enum reader for payment methods; unknown codes throw with key and value.
	 */
	public static PaymentMethod getItem(PaymentMethod member, String key, JSONObject json, boolean nullable)
		throws PantheonError {
		PaymentMethod result = null;
		try {
			if(json.has(key)) {
				if(!json.isNull(key)) {
					result = PaymentMethod.fromCode(json.getString(key));
					if(result == null) throw new PantheonError(R.string.error_cloud_entity_load_enum_arg2, key, json.getString(key));
				}
			} else result = member;
		} catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
		}
		checkNullable(key, result, nullable);
		return result;
	}
	

	/**
	 * Variant for a dataset already parsed in memory: a missing table is skipped silently and rows
	 * are resolved with readEntityFromJson and saved in array order. There is no postponement
	 * here, so one row with an unresolvable reference stops the remaining rows, and rows saved
	 * before it are not undone by this method. Any exception, including from newInstance, is
	 * reported with the table name and its message.
	 */
	public static <E extends IJsonifiable> void loadDatasetTable(JSONObject dataset, Class<E> type, String tableName, String uidCol)
		throws PantheonError {
		try {
			if(!dataset.has(tableName)) return;
			JSONArray array = dataset.getJSONArray(tableName);

			ArrayList<E> items = new ArrayList<E>();
			for(int i=0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// newInstance needs a public no-argument constructor on type; the fresh instance
				// also serves as the receiver for the uid lookup in readEntityFromJson.
				E item = type.newInstance();
				item = readEntityFromJson(json , item, tableName, uidCol);
				item.saveJson();
				items.add(item);
			}
		} catch(Exception e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, new Object[]{tableName, e.getMessage()});
		}
	}
	

	/**
	 * Mutates json: foreign uids are replaced by local ids before loadFromJson sees the row. The
	 * row's own uid then chooses between reloading the instance get returns and filling the fresh
	 * item, so loading the same dataset twice updates instead of adding. A UidError from the uid
	 * fix leaves item untouched and reaches the caller.
	 */
	private static<E extends IJsonifiable> E readEntityFromJson(JSONObject json, E item, String tableName, String uidCol)
		throws PantheonError, JSONException {
		fixUidIdKeysAll(json, tableName, uidCol);
		// if an item with this uid already exists, it is updated instead of the new one
		E oldItem = item.get(json.getString(uidCol));
		if (oldItem != null)
		{
			oldItem.loadFromJson(json);
			return oldItem;
		}
		item.loadFromJson(json);
		return item;
	}

	/**
	 * Differs from readEntityFromJson only in calling fixUidIdKeys, which resolves every reference
	 * fixUidIdKeysAll does except canceled_by_invoice_uid, so an invoice whose canceling invoice
	 * is not stored yet can still be saved.
	 */
	private static<E extends IJsonifiable> E readEntityFromJsonWithoutUidFix(JSONObject json, E item, String tableName, String uidCol)
		throws PantheonError, JSONException
	{
		// adjusted version of readEntityFromJson() for when fixUidIdKeysAll() fails to map uids to ids
		fixUidIdKeys(json, tableName, uidCol);
		E oldItem = item.get(json.getString(uidCol));
		if (oldItem != null)
		{
			oldItem.loadFromJson(json);
			return oldItem;
		}
		item.loadFromJson(json);
		return item;
	}
	

	/**
	 * Always applies the OIB fallback of readPartnerFromJson, whatever AppSettings.isUseUniqueOib
	 * says.
	 */
	public static void loadDatasetTablePartner(JSONObject dataset, String tableName, String uidCol)
		throws PantheonError {
		// Each row gets a fresh Partner, resolved by uid and then by OIB; nothing is collected,
		// and the first failure stops the loop with the table name in the error.
		try {
			if(!dataset.has(tableName)) return;
			JSONArray array = dataset.getJSONArray(tableName);

			for(int i=0; i < array.length(); i++) {

				JSONObject json = array.getJSONObject(i);
				Partner partner = new Partner();
				partner = readPartnerFromJson(json , partner, tableName, uidCol);
				partner.saveJson();

			}
		} catch(Exception e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, new Object[]{tableName, e.getMessage()});
		}
	}
	

	private static Partner readPartnerFromJson(JSONObject json, Partner partner, String tableName, String uidCol)
		throws PantheonError, JSONException {
		fixUidIdKeysAll(json, tableName, uidCol);
		// an existing partner is looked up by uid first, then by OIB
		Partner oldPartner = partner.get(json.getString(uidCol));
		// The OIB path runs only when the uid lookup found nothing and the row carries a non-empty
		// oib; the value is trimmed first, so " 123 " is looked up as "123". On a match the local
		// partner is the one loaded from the row and returned, even though its uid differs from
		// the cloud uid.
		if (oldPartner == null && json.has("oib") && !Format.isEmpty(json.getString("oib"))){
			String oib = json.getString("oib").trim();
			oldPartner = Partner.getPartnerByOib(oib);
			if (oldPartner != null)
				Log.info(LOG, "Found partner by OIB '"+oib+"' with local uid='"+oldPartner.partner_uid+"', cloud uid='"+json.getString(uidCol)+"'");
		}
		if (oldPartner != null)
		{
			oldPartner.loadFromJson(json);
			return oldPartner;
		}
		partner.loadFromJson(json);
		return partner;
	}
	

	/**
	 * Runs the general reference fix and then resolves canceled_by_invoice_uid through Invoice
	 * last; keeping that lookup apart lets readEntityFromJsonWithoutUidFix leave it out for
	 * postponed invoices.
	 */
	private static void fixUidIdKeysAll(JSONObject json, String tableName, String uidCol)
		throws PantheonError {

		fixUidIdKeys(json, tableName, uidCol);
		uidToIdHelper(json, new Invoice(), tableName, "canceled_by_invoice_uid", "canceled_by_invoice_id", uidCol);
	}
	

	/**
	 * Each call handles one uid/id column pair against the entity type it refers to; pairs missing
	 * from the row do nothing, so one list serves all tables. Some types serve several columns:
	 * Partner for warehouse, partner and prsn3, User for user and clerk, Product for product and
	 * child product, PosDevice for two device pairs. The first failed lookup throws, and ids
	 * written by earlier pairs stay in json.
	 */
	private static void fixUidIdKeys(JSONObject json, String tableName, String uidCol)
		throws PantheonError {
		uidToIdHelper(json, new Permission(), tableName, "permission_uid", "permission_id", uidCol);
		uidToIdHelper(json, new Group(), tableName, "group_uid", "group_id", uidCol);
		uidToIdHelper(json, new User(), tableName, "user_uid", "user_id", uidCol);
		uidToIdHelper(json, new Measure(), tableName, "measure_uid", "measure_id", uidCol);
		uidToIdHelper(json, new Product(), tableName, "product_uid", "product_id", uidCol);
		uidToIdHelper(json, new CompanyUnit(), tableName, "company_unit_uid", "company_unit_id", uidCol);
		uidToIdHelper(json, new TaxGroup(), tableName, "tax_group_uid", "tax_group_id", uidCol);
		uidToIdHelper(json, new TaxEntity(), tableName, "tax_uid", "tax_id", uidCol);
		uidToIdHelper(json, new ProductCategory(), tableName, "product_category_uid", "product_category_id", uidCol);
		uidToIdHelper(json, new Partner(), tableName, "warehouse_uid", "warehouse_id", uidCol);
		uidToIdHelper(json, new Product(), tableName, "child_product_uid", "child_product_id", uidCol);
		uidToIdHelper(json, new Partner(), tableName, "partner_uid", "partner_id", uidCol);
		uidToIdHelper(json, new PaymentType(), tableName, "payment_type_uid", "payment_type_id", uidCol);
		uidToIdHelper(json, new Journal(), tableName, "journal_uid", "journal_id", uidCol);
		uidToIdHelper(json, new Invoice(), tableName, "invoice_uid", "invoice_id", uidCol);
		uidToIdHelper(json, new Picture(), tableName, "picture_uid", "picture_id", uidCol);
		uidToIdHelper(json, new ItemType(), tableName, "setItemType_uid", "setItemType_id", uidCol);
		uidToIdHelper(json, new DocType(), tableName, "acDocTypeUid", "anDocTypeId", uidCol);
		uidToIdHelper(json, new Country(), tableName, "acCountryUid", "anCountryId", uidCol);
		uidToIdHelper(json, new Currency(), tableName, "acCurrencyUid", "anCurrencyId", uidCol);
		uidToIdHelper(json, new PostCode(), tableName, "acPostUid", "anPostId", uidCol);
		uidToIdHelper(json, new PosDevice(), tableName, "acDeviceUid", "anDevice_id", uidCol);
		uidToIdHelper(json, new PosDevice(), tableName, "device_uid", "device_id", uidCol);
		uidToIdHelper(json, new User(), tableName, "clerk_uid", "clerk_id", uidCol);
		uidToIdHelper(json, new Partner(), tableName, "prsn3_uid", "prsn3_id", uidCol);
		uidToIdHelper(json, new Order(), tableName, "order_uid", "order_id", uidCol);
		uidToIdHelper(json, new InvoiceItem(), tableName, "invoice_item_uid", "invoice_item_id", uidCol);
		uidToIdHelper(json, new OrderItem(), tableName, "order_item_uid", "order_item_id", uidCol);
		uidToIdHelper(json, new EnuDevice(), tableName, "enu_device_uid", "enu_device_id", uidCol);
		uidToIdHelper(json, new CashDeposit(), tableName, "cash_deposit_uid", "cash_deposit_id", uidCol);
	}
	

	/**
	 * Skips the pair when uidCol is the table's own uid column, since the row's own uid is matched
	 * in readEntityFromJson rather than converted. Example: loading products with uidCol
	 * product_uid leaves product_uid alone but still turns child_product_uid into
	 * child_product_id. A JSON null uid becomes a JSON null id; a uid with no stored entity raises
	 * UidError naming table, column and value.
	 */
	private static<E extends IJsonifiable> void uidToIdHelper(JSONObject json, E dummy, String tableName, String uidCol, String idCol, String ignoreUid)
			throws PantheonError {
		if(uidCol.equals(ignoreUid)) return;
		try {
			if(json.has(uidCol)) {
				if(json.isNull(uidCol)) {
					json.put(idCol, JSONObject.NULL);
				} else {
					E entity = (E)dummy.get(json.getString(uidCol));
					if(entity == null) {
						throw new UidError(R.string.error_cloud_entity_load_bad_uid_arg3, tableName, uidCol, json.getString(uidCol));
					}
					// The id inherited from Entity is written under idCol, replacing any idCol
					// value the row already carried.
					json.put(idCol, ((Entity) entity).id);
				}
			}
		}catch(JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_uid_arg2, e, new Object[]{tableName, uidCol});
		}
	}
	

	/**
	 * Resolves the row's own uid column to a stored entity and fails when none is found; unlike
	 * uidToIdHelper it leaves json unchanged, and a missing uidCol key surfaces as a uid_arg2
	 * error through JSONException.
	 */
	public static<E extends IJsonifiable> E getByUid(JSONObject json, E dummy, String tableName, String uidCol) throws PantheonError {
		try {
			E entity = (E)dummy.get(json.getString(uidCol));
			if(entity == null)
				throw new PantheonError(R.string.error_cloud_entity_load_bad_uid_arg3, tableName, uidCol, json.getString(uidCol));
			return entity;
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_uid_arg2, e, new Object[]{tableName, uidCol});
		}
	}
	

	/**
	 * Looks only at a company_unit_uid directly under the given object; when it is absent or null
	 * nothing changes. Failures are reported under the fixed label pos_device_unit instead of a
	 * table name.
	 */
	public static void maybeChangeCompanyUnit(JSONObject dataset) throws PantheonError {
		try {
			if (dataset.has("company_unit_uid") && !dataset.isNull("company_unit_uid"))
			{
				String company_unit_uid = dataset.getString("company_unit_uid");
				maybeChangeCompanyUnit(company_unit_uid);
			}
		}
		catch(Exception e){
			throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, new Object[]{"pos_device_unit", e.getMessage()});
		}
	}
	

	/**
	 * Moves the configured POS device to the company unit with this uid when they differ: the
	 * device row is saved and AppSettings is updated with the app.model.CompanyUnit found by the
	 * same id. An unknown uid only logs a warning, and when no device id is configured or
	 * PosDevice.get finds none, nothing changes.
	 */
	public static void maybeChangeCompanyUnit(String company_unit_uid)
	{
		CompanyUnit cu = new CompanyUnit().get(company_unit_uid);
		if (cu != null)
		{
			PosDevice pd = (AppSettings.getPosDeviceId() == null ? null : PosDevice.get(AppSettings.getPosDeviceId()));
			if (pd != null)
			{
				if (!cu.id.equals(pd.company_unit_id))
				{
					Log.info(LOG, "Changing company unit from "+pd.company_unit_id+" to "+cu.id);
					pd.company_unit_id = cu.id;
					pd.save();
					AppSettings.setCompanyUnitId(app.model.CompanyUnit.findById(cu.id), false);
				}
				else
				{
					Log.debug(LOG, "No change of company unit "+company_unit_uid);
				}
			}
		}
		else
			Log.warn(LOG, "Unknown company unit "+company_unit_uid);
	}
	

	// ----------------------------------------------------------------------
	// Stream-based methods
	// ----------------------------------------------------------------------


	private static JsonReader getJsonReader(InputStream is){
		// Wraps the stream as UTF-8; on UnsupportedEncodingException it only logs and returns
		// null.
		JsonReader jReader = null;
		try {
			jReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.debugWithThrowable(LOG,"no utf encoding on device, wtf?!?!?", e);
		}
		return jReader;
	}
	 

	/**
	 * Searches only the direct members of the top-level object for a name matching
	 * case-insensitively and returns its value when it is a string, otherwise null. I/O errors are
	 * logged and also give null; the reader is closed inside getStringFromJsonReader.
	 */
	public static String parseStringFromStream(String name, InputStream is) {
		JsonReader jReader = getJsonReader(is);
		try {
			return getStringFromJsonReader(name, jReader);
		} catch (IOException e) {
			Log.debugWithThrowable(LOG, "error parsing json stream while fetching:"+name, e);
		}
		return null;
	}
	
	
	 /**
	  * Walks top-level members until "dataset", skipping earlier members whole with skipValue,
	  * then searches that object's direct members as parseStringFromStream does. Returns null when
	  * dataset or the name is missing or the value is not a string.
	  */
	 public static String parseStringFromDatasetStream(String name, InputStream is) {
		    JsonReader jReader = getJsonReader(is);
			 try {
				//the parent JSON is {"dataset":{...<tablename>...}}
				jReader.beginObject();
				while (jReader.hasNext())
				{
					String parent = jReader.nextName();
					if ("dataset".equalsIgnoreCase(parent))
					{
					 //start reading /dataset.../<name>
					 jReader.beginObject();
					 return getStringFromJsonReader(name, jReader);
					}
					jReader.skipValue();
				}
			} catch (IOException e) {
				Log.debugWithThrowable(LOG, "error parsing json stream while fetching:"+name, e);
			} finally {
				try {
					jReader.close();
				} catch (IOException e) {
					Log.debugWithThrowable(LOG, "error closing JsonReader stream while fetching:"+name, e);
				}
			}
		  return null;
	 }
	 
	

	/**
	 * Streams the document so only one row at a time is held as a JSONObject. Names match
	 * case-insensitively and only the first matching table is loaded, after which the method
	 * returns; if no table matches, nothing is saved and no error is raised. Partner rows go
	 * through the OIB-aware or uid-only path by setting, other types through readEntityFromJson,
	 * with unresolved bil_invoice rows postponed to two passes after the array.
	 */
	public static <E extends IJsonifiable> void loadDatasetTable(InputStream is, Class<E> type, String tableName, String uidCol)
		throws PantheonError {
		
		JsonReader jReader = getJsonReader(is);
		
		
		// bil_invoice items whose uid references can't be resolved yet
		// are postponed and parsed after the whole table has been read
		ArrayList<UnparsedEntity<E>> unparsed = new ArrayList<UnparsedEntity<E>>();
		
		try {
			
			//the parent JSON is {"dataset":{...<tablename>...}}
			jReader.beginObject();
			// read "dataset"
			while (jReader.hasNext())
			{
				// Top-level members other than dataset are skipped whole; the dataset value has to
				// be an object for beginObject to succeed.
				if ("dataset".equalsIgnoreCase(jReader.nextName()))		// start reading /dataset.../<tablename>
				{
					jReader.beginObject();
					JsonToken tableToken = jReader.peek();
					// Loops over the members of dataset; the END_DOCUMENT check stops the walk if
					// the stream ends before dataset closes.
					while (tableToken != JsonToken.END_OBJECT && tableToken != JsonToken.END_DOCUMENT)
					{
						if (tableName.equalsIgnoreCase(jReader.nextName()))	// start reading /dataset.../<tableName>
						{
							jReader.beginArray();
							tableToken = jReader.peek();
							while (tableToken != JsonToken.END_ARRAY) {
								if (tableToken == JsonToken.BEGIN_OBJECT) {
									// parseJsonObject consumes the row through its closing brace,
									// leaving the reader at the next element or at the end of the
									// array.
									JSONObject json = parseJsonObject(jReader);
									if(type == Partner.class){
										Partner partner = new Partner();
										// DB setting that decides if local partner data will be replaced by cloud data
										// if the OIB numbers match
										if (!AppSettings.isUseUniqueOib())
										{
											partner = readPartnerFromJson(json, partner, tableName, uidCol);
										}
										else
										{
											partner = (Partner)readEntityFromJson(json, partner, tableName, uidCol);
										}
										partner.saveJson();
									}else
									{
										E item = type.newInstance();
										try {
											item = (E)readEntityFromJson(json, item, tableName, uidCol);

											item.saveJson();
										} catch(UidError e) {
											// Only bil_invoice rows are postponed; for any other
											// table an unresolved reference ends the load, with
											// the rows before it already saved.
											if(tableName.equals("bil_invoice")) { // postpone parsing for later
												Log.debugWithThrowable(LOG, "fixUidKeys didn't find uid", e);
												// item is still the fresh instance, since the fix
												// threw before loadFromJson; json keeps any ids
												// written before the failing pair.
												unparsed.add(new UnparsedEntity<E>(json, tableName, uidCol, item));
											} else throw e;
										}
									}
								} else {
									jReader.skipValue();
								}
								tableToken = jReader.peek();
							}
							if (tableToken == JsonToken.END_ARRAY) {
								jReader.endArray();
							}

							// First pass stores each postponed invoice without resolving
							// canceled_by_invoice_uid, so all of them exist locally. If the
							// missing uid was in another reference column, the fix here throws
							// again and the load fails.
							for(UnparsedEntity<E> u : unparsed) {
								E item = type.newInstance();
								item = readEntityFromJsonWithoutUidFix(u.json , item, u.tableName, u.uidCol);
								item.saveJson();
							}

							// 2nd pass of unparsed
							for(UnparsedEntity<E> u : unparsed) {
								// With every postponed invoice stored, the full fix can now
								// resolve canceled_by_invoice_uid among them. Example: invoice A
								// is canceled by B and both were postponed; pass one stores A and
								// B unlinked, pass two finds each by uid, reloads it and writes
								// canceled_by_invoice_id.
								E item = type.newInstance();
								item = (E)readEntityFromJson(u.json, item, u.tableName, u.uidCol);
								item.saveJson();
							}

							return; //table found, so return
						} else {
							// A non-matching table value is skipped: scalars with skipValue,
							// containers by opening them and letting skipStartedObject consume
							// everything through the matching close.
							tableToken = jReader.peek();
							if (tableToken == JsonToken.BOOLEAN || 
								tableToken == JsonToken.STRING  || 
								tableToken == JsonToken.NULL 	|| 
								tableToken == JsonToken.NUMBER) 
							{
								jReader.skipValue();
							} else {
								if (tableToken == JsonToken.BEGIN_OBJECT) 
									jReader.beginObject();
								else if (tableToken == JsonToken.BEGIN_ARRAY) {
									jReader.beginArray();
								}
								skipStartedObject(jReader);
							}
						}
						// Re-peeks so the loop ends at the close of dataset once the last table
						// member is handled.
						tableToken = jReader.peek();
						
					}
				} 
				else
				{
					jReader.skipValue();
				}
			}
		} catch(Exception e){
			throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, new Object[]{tableName, e.getMessage()});
		}
		finally 
		{
			// The reader, and through it the stream, is closed on every exit, including the early
			// return after the table.
			if(jReader != null)
				try {
					jReader.close();
				} catch (IOException e) {
					Log.debugWithThrowable(LOG, "error closing JsonReader stream while saving table:"+tableName, e);
				}
		}
	}
	

	/**
	 * Reads several tables from one stream in document order: each table member of dataset is
	 * looked up in tables, loaded when listed, then removed, and the method returns once none
	 * remain. Unlisted tables are skipped. There is no bil_invoice postponement, so references
	 * must resolve against rows stored earlier, from previous tables in the stream or from before
	 * the call, and listed tables the stream lacked stay in tables afterwards.
	 */
	public static void loadDatasetTables(InputStream is, DataTables tables)
		throws PantheonError {
		
		// Declared outside the try so the error message can name the table being read when the
		// failure happened.
		String tableName = "";
		JsonReader jReader = getJsonReader(is);
		try {
			//the parent JSON is {"dataset":{...<tablename>...}}
			jReader.beginObject();
			while (jReader.hasNext())
			{
				String name = jReader.nextName(); 
				if ("dataset".equalsIgnoreCase(name))		// start reading /dataset.../<tablename>
				{
					jReader.beginObject();
					JsonToken tableToken = jReader.peek();
					while (tableToken != JsonToken.END_OBJECT && tableToken != JsonToken.END_DOCUMENT) 
					{
						tableName = jReader.nextName();
						// hasTable returns the matching entry or null; the entry's tableName,
						// uidCol and type are what the row readers receive.
						DataTables.DatasetTable table = tables.hasTable(tableName);
						
						if (table != null)
						{
							jReader.beginArray();
							tableToken = jReader.peek();
							while (tableToken != JsonToken.END_ARRAY) {
								if (tableToken == JsonToken.BEGIN_OBJECT) {
									JSONObject json = parseJsonObject(jReader);
									//special hack for am_warehouse table using "warehouse_uid" (and "warehouse_id") for partner_uid (partner_id) 
									if(table.type == Partner.class){
										  if (table.tableName.equalsIgnoreCase("am_warehouse") && json.has("warehouse_uid") && !json.has("partner_uid")){
											  // After the move the row's uid sits under
											  // partner_uid and warehouse_uid is gone, so
											  // fixUidIdKeys no longer maps it to warehouse_id. A
											  // row that already has partner_uid keeps both keys
											  // unchanged.
											  json.put("partner_uid", json.get("warehouse_uid"));
											  json.remove("warehouse_uid");
										  }
										
										Partner partner = new Partner();
										// DB setting that decides if local partner data will be replaced by cloud data
										// if the OIB numbers match
										if (!AppSettings.isUseUniqueOib()) {
											partner = readPartnerFromJson(json, partner, table.tableName, table.uidCol);
										}
										else{
											partner = (Partner)readEntityFromJson(json, partner, table.tableName, table.uidCol);
										}
										partner.saveJson();
									}
									else {
										// Typed as IJsonifiable because table.type is not tied to
										// a type parameter of this method.
										IJsonifiable item = (IJsonifiable) table.type.newInstance();
										item = readEntityFromJson(json, item, table.tableName, table.uidCol);
										item.saveJson();
									}
								} else {
									jReader.skipValue();
								}
								tableToken = jReader.peek();
							}
							if (tableToken == JsonToken.END_ARRAY) {
								jReader.endArray();
							}
							// Removing the consumed table lets the early return fire as soon as
							// every requested table has been read, without walking the rest of the
							// stream.
							tables.removeTable(table);
							if (tables.getCount() <= 0) 
								return; //no more tables to read
						} else {
							tableToken = jReader.peek();
							if (tableToken == JsonToken.BOOLEAN || 
								tableToken == JsonToken.STRING  || 
								tableToken == JsonToken.NULL 	|| 
								tableToken == JsonToken.NUMBER) 
							{
								jReader.skipValue();
							} else {
								if (tableToken == JsonToken.BEGIN_OBJECT) 
									jReader.beginObject();
								else if (tableToken == JsonToken.BEGIN_ARRAY) 
									jReader.beginArray();
								skipStartedObject(jReader);
							}
						}
						tableToken = jReader.peek();
					}
				} 
				else
				{
					jReader.skipValue();
				}
			}
		}catch(Exception e){
			throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, new Object[]{tableName, e.getMessage()});
		}
		finally
		{
			if(jReader != null) {
				try {
					jReader.close();
				} catch (IOException e) {
					Log.debugWithThrowable(LOG, "error closing JsonReader stream while saving table:"+tableName, e);
				}
			}
		}
	}
	

	/**
	 * Precondition: the caller has already consumed the BEGIN_OBJECT or BEGIN_ARRAY. Consumes
	 * tokens until the matching END_OBJECT or END_ARRAY and returns, recursing for nested
	 * containers whose own calls consume their ends. Example: after beginObject on
	 * {"a":[1,{"b":2}]} the calls finish just past the final brace. The END_DOCUMENT check stops
	 * the loop if the stream ends first.
	 */
	private static void skipStartedObject(JsonReader jReader) throws IOException {
		JsonToken tableToken = jReader.peek();
		while (tableToken != JsonToken.END_DOCUMENT) {
			switch(tableToken) {
			case END_OBJECT:
				jReader.endObject();
				return;
			case BEGIN_OBJECT:
				jReader.beginObject();
				skipStartedObject(jReader);
				break;
			case END_ARRAY:
				jReader.endArray();
				return;
			case BEGIN_ARRAY:
				jReader.beginArray();
				skipStartedObject(jReader);
				break;
			case NAME:
				jReader.nextName(); 	//to prevent the string parser to see string in name as a value
				break;
			case END_DOCUMENT:
				break;
			default:
				jReader.skipValue();
				break;
			}
			tableToken = jReader.peek();
		}
	}

	/**
	 * Turns the next streamed object into an org.json JSONObject and accepts a reader either
	 * before or just after BEGIN_OBJECT. Nested objects and arrays are built recursively. Every
	 * number is read with nextDouble, so 42 is stored as the Double 42.0 and getString on it
	 * yields "42.0", while getInt and getLong convert it back. JSON null becomes JSONObject.NULL
	 * so the isNull checks in the getItem readers see it, and a repeated name keeps the last value
	 * because put replaces.
	 */
	private static JSONObject parseJsonObject(JsonReader jReader) throws IOException, JSONException 
	{
		JSONObject json = new JSONObject();
		
		JsonToken tableToken = jReader.peek();
		if (tableToken == JsonToken.BEGIN_OBJECT)
		{
			jReader.beginObject();
			tableToken = jReader.peek();
		}
		
		//it is called after BEGIN_OBJECT
		while (tableToken != JsonToken.END_OBJECT && tableToken != JsonToken.END_DOCUMENT) {
			String name = jReader.nextName();
			tableToken = jReader.peek();
			switch(tableToken) {
			case BEGIN_OBJECT:
				json.put(name, parseJsonObject(jReader));
				break;
			case BEGIN_ARRAY:
				json.put(name, parseJsonArray(jReader));
				break;
			case STRING:
				json.put(name, jReader.nextString());
				break;
			case NUMBER:
				json.put(name, jReader.nextDouble());
				break;
			case BOOLEAN:
				json.put(name, jReader.nextBoolean());
				break;
			case NULL:
				json.put(name, JSONObject.NULL);
				jReader.nextNull();
				break;
			default:
				jReader.skipValue();
				break;
			}
			tableToken = jReader.peek();
		}
	   	// endObject runs only when the loop stopped at END_OBJECT; at END_DOCUMENT the partial
	   	// object is returned as built.
	   	if(tableToken == JsonToken.END_OBJECT) 
	   		jReader.endObject();
		return json;
	}
	
	/**
	 * Array counterpart of parseJsonObject with the same token mapping, numbers as Double and
	 * nulls as JSONObject.NULL, keeping element order.
	 */
	private static JSONArray parseJsonArray(JsonReader jReader) throws IOException, JSONException {
		JSONArray json = new JSONArray();
		JsonToken tableToken = jReader.peek();
		if (tableToken == JsonToken.BEGIN_ARRAY)
		{
			jReader.beginArray();
			tableToken = jReader.peek();
		}
		//it is called after BEGIN_ARRAY
		while (tableToken != JsonToken.END_ARRAY && tableToken != JsonToken.END_DOCUMENT) {
			switch(tableToken) {
			case BEGIN_OBJECT:
				json.put(parseJsonObject(jReader));
				break;
			case BEGIN_ARRAY:
				json.put(parseJsonArray(jReader));
				break;
			case STRING:
				json.put(jReader.nextString());
				break;
			case NUMBER:
				json.put(jReader.nextDouble());
				break;
			case BOOLEAN:
				json.put(jReader.nextBoolean());
				break;
			case NULL:
				json.put(JSONObject.NULL);
				jReader.nextNull();
				break;
			default:
				jReader.skipValue();
				break;
			}
			tableToken = jReader.peek();
		}
	   	if(tableToken == JsonToken.END_ARRAY) 
	   		jReader.endArray();
		return json;
	}
	
	
	/**
	 * Scans one level of the current object: nested containers are skipped whole by
	 * skipStartedObject, and only a NAME equal to name, ignoring case, is examined. A match whose
	 * value is not a string returns null without looking further. The finally closes the reader on
	 * every path, so the stream cannot be read again after this call.
	 */
	private static String getStringFromJsonReader(String name, JsonReader jReader) throws IOException {
		try {
			JsonToken tableToken = jReader.peek();
			if (tableToken == JsonToken.BEGIN_OBJECT) jReader.beginObject();
			while (jReader.hasNext()) {
				tableToken = jReader.peek();
				switch(tableToken) {
				case END_OBJECT:
					jReader.endObject();
					break;
				case BEGIN_OBJECT:
					jReader.beginObject();
					skipStartedObject(jReader);
					break;
				case END_ARRAY:
					jReader.endArray();
					break;
				case BEGIN_ARRAY:
					jReader.beginArray();
					skipStartedObject(jReader);
					break;
				case NAME:
					// The first matching name decides the result; later members with the same name
					// are never reached.
					if (name.equalsIgnoreCase(jReader.nextName())) {
						tableToken = jReader.peek();
						if (tableToken == JsonToken.STRING) return jReader.nextString();
						else return null;
					}
					break;
				case BOOLEAN:
				case STRING:
				case NULL:
				case NUMBER:
					jReader.skipValue();
					break;
				case END_DOCUMENT:
					return null;
			    default:
			      break;
				}
			}
			return null;
		} finally {
			if (jReader != null) jReader.close(); 
		}
	}

	 /**
	  * Gson-based reader for one dataset table: object rows are bound to clazz by gson.fromJson,
	  * which consumes exactly one object from the shared reader. Scalar rows are kept only when
	  * clazz is the matching boxed type and other values are skipped, e.g. clazz Long over [3,
	  * "x", 5] gives [3, 5]. Returns an empty list for an empty table and null when dataset or the
	  * table is missing.
	  */
	 public static<T> ArrayList<T> parseObjectsFromDatasetStream(String name, InputStream is, Class<T> clazz) throws PantheonError {

		Gson gson = new Gson();

		com.google.gson.stream.JsonReader jReader = null;
		try {
			ArrayList<T> result = null;
			// Decodes the stream as UTF-8 directly rather than through getJsonReader, since a Gson
			// reader is needed for fromJson.
			jReader = new com.google.gson.stream.JsonReader(new InputStreamReader(is, "UTF-8"));
			jReader.beginObject();
			while (jReader.hasNext()) {
				String dataset = jReader.nextName();
				if ("dataset".equalsIgnoreCase(dataset)) {
					jReader.beginObject();
					com.google.gson.stream.JsonToken tableToken = jReader.peek();
					while (tableToken != com.google.gson.stream.JsonToken.END_OBJECT && tableToken != com.google.gson.stream.JsonToken.END_DOCUMENT) {
						if (name.equalsIgnoreCase(jReader.nextName())) { // start reading /dataset.../<tableName>
							jReader.beginArray();
							tableToken = jReader.peek();

							result = new ArrayList<>();

							while (tableToken != com.google.gson.stream.JsonToken.END_ARRAY && tableToken != com.google.gson.stream.JsonToken.END_DOCUMENT) {
								if (tableToken == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
									T o = gson.fromJson(jReader, clazz);
									result.add(o);
								} else if (tableToken == com.google.gson.stream.JsonToken.STRING && clazz == String.class) {
									result.add((T)jReader.nextString());
								} else if (tableToken == com.google.gson.stream.JsonToken.NUMBER && clazz == Integer.class) {
									result.add((T)Integer.valueOf(jReader.nextInt()));
								} else if (tableToken == com.google.gson.stream.JsonToken.NUMBER && clazz == Long.class) {
									result.add((T)Long.valueOf(jReader.nextLong()));
								} else if (tableToken == com.google.gson.stream.JsonToken.NUMBER && clazz == Double.class) {
									result.add((T)Double.valueOf(jReader.nextDouble()));
								} else if (tableToken == com.google.gson.stream.JsonToken.BOOLEAN && clazz == Boolean.class) {
									result.add((T)Boolean.valueOf(jReader.nextBoolean()));
								} else {
									jReader.skipValue();
								}

								tableToken = jReader.peek();
							}

							if (tableToken == com.google.gson.stream.JsonToken.END_ARRAY) {
								jReader.endArray();
							}
							// Returns as soon as the table is read; later members are left unread
							// and the finally closes the reader.
							return result;
						} else {
							tableToken = jReader.peek();
							if (tableToken == com.google.gson.stream.JsonToken.BOOLEAN ||
								tableToken == com.google.gson.stream.JsonToken.STRING  ||
								tableToken == com.google.gson.stream.JsonToken.NULL 	||
								tableToken == com.google.gson.stream.JsonToken.NUMBER)
							{
								jReader.skipValue();
							} else {
								if (tableToken == com.google.gson.stream.JsonToken.BEGIN_OBJECT)
									jReader.beginObject();
								else if (tableToken == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
									jReader.beginArray();
								}
								skipStartedGsonObject(jReader);
							}
						}
						tableToken = jReader.peek();
					}
				} else {
					jReader.skipValue();
				}
			}
			// Reached when the document has no dataset member or dataset has no member named name.
			return null;

		} catch(Exception e){
			throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, new Object[]{name, e.getMessage()});
		} finally {
			if(jReader != null) {
				try {
					jReader.close();
				} catch (IOException e) {
					Log.debugWithThrowable(LOG, "error closing JsonReader stream while parsing objects:"+name, e);
				}
			}
		}
	}

	/**
	 * Same walk as skipStartedObject, written again because Gson's reader and token types are
	 * distinct from the android.util classes.
	 */
	private static void skipStartedGsonObject(com.google.gson.stream.JsonReader jReader) throws IOException {
		com.google.gson.stream.JsonToken tableToken = jReader.peek();
		while (tableToken != com.google.gson.stream.JsonToken.END_DOCUMENT) {
			switch(tableToken) {
				case END_OBJECT:
					jReader.endObject();
					return;
				case BEGIN_OBJECT:
					jReader.beginObject();
					skipStartedGsonObject(jReader);
					break;
				case END_ARRAY:
					jReader.endArray();
					return;
				case BEGIN_ARRAY:
					jReader.beginArray();
					skipStartedGsonObject(jReader);
					break;
				case NAME:
					jReader.nextName(); 	//to prevent the string parser to see string in name as a value
					break;
				case END_DOCUMENT:
					break;
				default:
					jReader.skipValue();
					break;
			}
			tableToken = jReader.peek();
		}
	}
	

	/**
	 * Same table walk and bil_invoice postponement as the streaming loadDatasetTable, with rows
	 * outside a day range dropped before any uid resolution. Bounds are widened to whole days in
	 * the default time zone, fromDate to 00:00:00.000 and toDate to 23:59:59.999 of their days,
	 * both inclusive, and a null bound is open. Example: toDate at 08:00 still admits a row
	 * stamped 21:30 that day. Rows without the date column, with JSON null, or with unparsable
	 * text are kept.
	 */
	public static<E extends IJsonifiable> void loadDatasetTableWithDateFilter(InputStream is, Class<E> type, String tableName,
			String uidCol, String dateColumn, java.util.Date fromDate, java.util.Date toDate) throws PantheonError {
		
		JsonReader jReader = getJsonReader(is);
		
		ArrayList<UnparsedEntity<E>> unparsed = new ArrayList<UnparsedEntity<E>>();
		
		try {
			jReader.beginObject();
			// read "dataset"
			while (jReader.hasNext()) {
				if ("dataset".equalsIgnoreCase(jReader.nextName())) {
					jReader.beginObject();
					JsonToken tableToken = jReader.peek();
					while (tableToken != JsonToken.END_OBJECT && tableToken != JsonToken.END_DOCUMENT) {
						if (tableName.equalsIgnoreCase(jReader.nextName())) {
							jReader.beginArray();
							tableToken = jReader.peek();
							while (tableToken != JsonToken.END_ARRAY) {
								if (tableToken == JsonToken.BEGIN_OBJECT) {
									JSONObject json = parseJsonObject(jReader);
									
									// Filter by date range
									if (json.has(dateColumn) && !json.isNull(dateColumn)) {
										try {
											String dateStr = json.getString(dateColumn);
											// Parse date from format "yyyy-MM-dd HH:mm:ss"
											java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
											java.util.Date invoiceDate = sdf.parse(dateStr);
											
											// Check if date is within range
											boolean inRange = true;
											if (fromDate != null) {
												java.util.Calendar calFrom = java.util.Calendar.getInstance();
												calFrom.setTime(fromDate);
												calFrom.set(java.util.Calendar.HOUR_OF_DAY, 0);
												calFrom.set(java.util.Calendar.MINUTE, 0);
												calFrom.set(java.util.Calendar.SECOND, 0);
												calFrom.set(java.util.Calendar.MILLISECOND, 0);
												if (invoiceDate.before(calFrom.getTime())) {
													inRange = false;
												}
											}
											
											if (toDate != null && inRange) {
												java.util.Calendar calTo = java.util.Calendar.getInstance();
												calTo.setTime(toDate);
												calTo.set(java.util.Calendar.HOUR_OF_DAY, 23);
												calTo.set(java.util.Calendar.MINUTE, 59);
												calTo.set(java.util.Calendar.SECOND, 59);
												calTo.set(java.util.Calendar.MILLISECOND, 999);
												if (invoiceDate.after(calTo.getTime())) {
													inRange = false;
												}
											}
											
											// The row was already consumed by parseJsonObject, so
											// skipping it only needs tableToken refreshed before
											// continue.
											if (!inRange) {
												// Record is out of date range, skip it
												tableToken = jReader.peek();
												continue;
											}
										} catch (Exception e) {
											// If date parsing fails, include the record
											Log.debug(LOG, "Error parsing date for filtering: " + e.getMessage());
										}
									}
									
									// Parse and save the entity
									E item = type.newInstance();
									try {
										item = (E)readEntityFromJson(json, item, tableName, uidCol);
										item.saveJson();
									} catch(UidError e) {
										if(tableName.equals("bil_invoice")) {
											Log.debugWithThrowable(LOG, "fixUidKeys didn't find uid", e);
											unparsed.add(new UnparsedEntity<E>(json, tableName, uidCol, item));
										} else throw e;
									}
								} else {
									jReader.skipValue();
								}
								tableToken = jReader.peek();
							}
							if (tableToken == JsonToken.END_ARRAY) {
								jReader.endArray();
							}
							
							// Process unparsed entities
							for(UnparsedEntity<E> u : unparsed) {
								E item = type.newInstance();
								item = readEntityFromJsonWithoutUidFix(u.json, item, u.tableName, u.uidCol);
								item.saveJson();
							}
							
							// 2nd pass of unparsed
							for(UnparsedEntity<E> u : unparsed) {
								E item = type.newInstance();
								item = (E)readEntityFromJson(u.json, item, u.tableName, u.uidCol);
								item.saveJson();
							}
							
							return; //table found, so return
						} else {
							tableToken = jReader.peek();
							if (tableToken == JsonToken.BOOLEAN || 
								tableToken == JsonToken.STRING  || 
								tableToken == JsonToken.NULL 	|| 
								tableToken == JsonToken.NUMBER) 
							{
								jReader.skipValue();
							} else {
								if (tableToken == JsonToken.BEGIN_OBJECT) 
									jReader.beginObject();
								else if (tableToken == JsonToken.BEGIN_ARRAY) {
									jReader.beginArray();
								}
								skipStartedObject(jReader);
							}
						}
						tableToken = jReader.peek();
					}
				} else {
					jReader.skipValue();
				}
			}
		} catch(Exception e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, new Object[]{tableName, e.getMessage()});
		} finally {
			if(jReader != null)
				try {
					jReader.close();
				} catch (IOException e) {
					Log.debugWithThrowable(LOG, "error closing JsonReader stream while saving table:"+tableName, e);
				}
		}
	}
	

	/**
	 * Keeps only rows whose invoiceUidColumn value is in invoiceUids; rows lacking the column or
	 * holding JSON null are dropped. Matching is exact and case-sensitive through
	 * ArrayList.contains, a linear scan per row, e.g. with [u1, u2] a row for u1 is kept and one
	 * for u3 dropped. With a null or empty list it returns before opening a reader on is.
	 */
	public static<E extends IJsonifiable> void loadDatasetTableWithInvoiceUidFilter(InputStream is, Class<E> type, String tableName,
			String uidCol, String invoiceUidColumn, ArrayList<String> invoiceUids) throws PantheonError {
		
		if(invoiceUids == null || invoiceUids.isEmpty()) return;
		
		JsonReader jReader = getJsonReader(is);
		
		ArrayList<UnparsedEntity<E>> unparsed = new ArrayList<UnparsedEntity<E>>();
		
		try {
			jReader.beginObject();
			while (jReader.hasNext()) {
				if ("dataset".equalsIgnoreCase(jReader.nextName())) {
					jReader.beginObject();
					JsonToken tableToken = jReader.peek();
					while (tableToken != JsonToken.END_OBJECT && tableToken != JsonToken.END_DOCUMENT) {
						if (tableName.equalsIgnoreCase(jReader.nextName())) {
							jReader.beginArray();
							tableToken = jReader.peek();
							while (tableToken != JsonToken.END_ARRAY) {
								if (tableToken == JsonToken.BEGIN_OBJECT) {
									JSONObject json = parseJsonObject(jReader);
									
									// Filter by invoice_uid
									if (json.has(invoiceUidColumn) && !json.isNull(invoiceUidColumn)) {
										String invoiceUid = json.getString(invoiceUidColumn);
										if (!invoiceUids.contains(invoiceUid)) {
											// Invoice UID not in filtered set, skip this item
											tableToken = jReader.peek();
											continue;
										}
									} else {
										// No invoice_uid column, skip this item
										tableToken = jReader.peek();
										continue;
									}
									
									// Parse and save the entity
									E item = type.newInstance();
									try {
										item = (E)readEntityFromJson(json, item, tableName, uidCol);
										item.saveJson();
									} catch(UidError e) {
										if(tableName.equals("bil_invoice")) {
											Log.debugWithThrowable(LOG, "fixUidKeys didn't find uid", e);
											unparsed.add(new UnparsedEntity<E>(json, tableName, uidCol, item));
										} else throw e;
									}
								} else {
									jReader.skipValue();
								}
								tableToken = jReader.peek();
							}
							if (tableToken == JsonToken.END_ARRAY) {
								jReader.endArray();
							}
							
							// Process unparsed entities
							for(UnparsedEntity<E> u : unparsed) {
								E item = type.newInstance();
								item = readEntityFromJsonWithoutUidFix(u.json, item, u.tableName, u.uidCol);
								item.saveJson();
							}
							
							// 2nd pass of unparsed
							for(UnparsedEntity<E> u : unparsed) {
								E item = type.newInstance();
								item = (E)readEntityFromJson(u.json, item, u.tableName, u.uidCol);
								item.saveJson();
							}
							
							return; //table found, so return
						} else {
							tableToken = jReader.peek();
							if (tableToken == JsonToken.BOOLEAN || 
								tableToken == JsonToken.STRING  || 
								tableToken == JsonToken.NULL 	|| 
								tableToken == JsonToken.NUMBER) 
							{
								jReader.skipValue();
							} else {
								if (tableToken == JsonToken.BEGIN_OBJECT) 
									jReader.beginObject();
								else if (tableToken == JsonToken.BEGIN_ARRAY) {
									jReader.beginArray();
								}
								skipStartedObject(jReader);
							}
						}
						tableToken = jReader.peek();
					}
				} else {
					jReader.skipValue();
				}
			}
		} catch(Exception e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, new Object[]{tableName, e.getMessage()});
		} finally {
			if(jReader != null)
				try {
					jReader.close();
				} catch (IOException e) {
					Log.debugWithThrowable(LOG, "error closing JsonReader stream while saving table:"+tableName, e);
				}
		}
	}
	
	/**
	 * Holder for a postponed row: json keeps the ids already written by the failed fix, and
	 * tableName and uidCol let both passes repeat the lookup.
	 */
	private static class UnparsedEntity<E extends IJsonifiable>
	{
		public JSONObject json;
		public String tableName;
		public String uidCol;
		public E item;

		public UnparsedEntity(JSONObject json, String tableName, String uidCol, E item)
		{
			this.json = json;
			this.tableName = tableName;
			this.uidCol = uidCol;
			this.item = item;
		}
	}
}
