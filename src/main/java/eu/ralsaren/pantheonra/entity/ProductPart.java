/*
 * Maps one row of tRA_SetProdSt, which links a product to a child product with a measure and a
 * quantity. It converts that row between SQLite cursors, Bundles, ContentValues and JSON. Every
 * conversion goes through loadData and saveData, which work on a ContainerUtil wrapping the source
 * or target in use, so a field added to one must be added to the other. Database reads and writes
 * go through the Entity helpers, keyed by TABLE and ID. Cursor and Bundle loads log their
 * failures, while JSON load and save rethrow them as PantheonError.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPart extends Entity
{
	public final static String ID = "product_part_id";
	public final static String TABLE = "tRA_SetProdSt";

	// fields
	public Long product_id;
	public Long child_product_id;
	public Long measure_id;
	public BDecimal quantity;

	public static ProductPart get(long id)
	{
		return _get(TABLE, ID, ProductPart.class, id);
	}

	public ProductPart()
	{
	}

	/**
	 * Copies the id and the four fields by assignment, so quantity refers to the same BDecimal
	 * object as in the old part.
	 */
	public ProductPart(ProductPart old)
	{
		id = old.id;
		product_id = old.product_id;
		child_product_id = old.child_product_id;
		measure_id = old.measure_id;
		quantity = old.quantity;
	}

	/**
	 * Each getter receives the current field value as its first argument. The id is touched only
	 * when the id flag is set, so a JSON load keeps whatever id the object already holds.
	 */
	private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError
	{
		if (id) this.id = cu.getLong(this.id, ProductPart.ID, false);
		this.product_id = cu.getLong(product_id, "product_id", false);
		this.child_product_id = cu.getLong(child_product_id, "child_product_id", false);
		this.measure_id = cu.getLong(measure_id, "measure_id", false);
		this.quantity = cu.getBDecimal(quantity, "quantity", false);
	}

	private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException
	{
		if (id) cu.put(ProductPart.ID, this.id);
		cu.put("product_id", this.product_id);
		cu.put("child_product_id", this.child_product_id);
		cu.put("measure_id", this.measure_id);
		cu.put("quantity", this.quantity);

		return cu;
	}

	/**
	 * Errors are logged and swallowed. If a getter throws, the fields read before it keep their
	 * new values and the fields after it keep their old ones.
	 */
	public void loadFromCursor(Cursor c)
	{
		ContainerUtil cu = new ContainerUtil(c);
		try
		{
			loadData(cu, true, true);
		}
		catch (PantheonError pantheonError)
		{
			Log.errorWithThrowable("Entity", pantheonError.getMessage(), pantheonError);
		}
	}

	protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations)
	{
		try
		{
			saveData(values, includeId, true);
		}
		catch (JSONException e)
		{
			Log.errorWithThrowable("Entity", e.getMessage(), e);
		}
	}

	public void loadFromBundle(Bundle values, boolean includeId)
	{
		try
		{
			loadData(new ContainerUtil(values), includeId, true);
		}
		catch (PantheonError pantheonError)
		{
			Log.errorWithThrowable("Entity", pantheonError.getMessage(), pantheonError);
		}
	}

	/**
	 * Passes false for the id, so the JSON carries only product_id, child_product_id, measure_id
	 * and quantity.
	 */
	public JSONObject putToJson() throws PantheonError
	{
		try
		{
			ContainerUtil cu = new ContainerUtil(new JSONObject());
			saveData(cu, false, false);
			return cu.getJsonObject();
		}
		catch (JSONException e)
		{
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}

	/**
	 * Wraps a failure in a new PantheonError that carries the original message as an argument for
	 * the cloud load error text.
	 */
	public void loadFromJson(JSONObject json) throws PantheonError
	{
		try
		{
			ContainerUtil cu = new ContainerUtil(json);
			loadData(cu, false, false);
		}
		catch (PantheonError e)
		{
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	/**
	 * Builds the ContentValues through putContentValues, which passes false here where
	 * Session.save passes true. It then hands them to the Entity _save for this table and key
	 * column.
	 */
	public void save()
	{
		ContentValues values = new ContentValues();
		putContentValues(values, false);
		_save( TABLE, ID, values );
	}

	public void delete()
	{
		_delete( TABLE, ID );
	}

	private final static String QUERY_ALL = "SELECT * FROM " + TABLE + "";
	/**
	 * Loads every row of the table into ProductPart objects through _queryAll, with no selection
	 * arguments.
	 */
	public static ArrayList<ProductPart> query(SQLiteDatabase db)
	{
		return _queryAll(TABLE, ID, ProductPart.class, QUERY_ALL, null);
	}

	@Override
	public String toString()
	{
		// A part without an id gives "null".
		return String.valueOf(id);
	}

	/**
	 * Two parts are equal only when super.equals holds and product, child product, measure and
	 * quantity all match, a null matching only null.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof ProductPart))
			return false;
		ProductPart other = (ProductPart) obj;
		if (product_id == null)
		{
			if (other.product_id != null)
				return false;
		}
		else if (!product_id.equals(other.product_id))
			return false;
		if (child_product_id == null)
		{
			if (other.child_product_id != null)
				return false;
		}
		else if (!child_product_id.equals(other.child_product_id))
			return false;
		if (measure_id == null)
		{
			if (other.measure_id != null)
				return false;
		}
		else if (!measure_id.equals(other.measure_id))
			return false;
		if (quantity == null)
		{
			if (other.quantity != null)
				return false;
		}
		else if (!quantity.equals(other.quantity))
			return false;
		return true;
	}

}
