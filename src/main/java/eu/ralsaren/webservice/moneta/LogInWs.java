/*
 * Holds eight response fields and exposes them through ksoap2's KvmSerializable index protocol.
 * getPropertyCount, getProperty and getPropertyInfo share one index order: 0 Mid, 1 Pid, 2
 * ErrorCode, 3 ErrorDescription, 4 CustomName, 5 Name, 6 UniqueId, 7 ActiveCashier. The serializer
 * walks these indices to write each element under a single namespace. The (Object, envelope)
 * constructor goes the other way and fills the fields from a received SoapObject by element name.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.webservice.valu.ExtendedSoapSerializationEnvelope;

import java.io.Serializable;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

@SuppressWarnings("serial")
public class LogInWs extends AttributeContainer implements KvmSerializable, Serializable{

	public String Mid;
	/**
	 * Pid and ErrorCode start at 0, so they stay 0 when the response lacks the element or obj is
	 * null.
	 */
	public Integer Pid = 0;
	public Integer ErrorCode = 0;
	public String ErrorDescription;
	public String CustomName;
	public String Name;
	public String UniqueId;
	public String ActiveCashier;

	public LogInWs()
	{
	}
	
	/**
	 * Index order must match getPropertyInfo and getPropertyCount. A null String field is returned
	 * as the SoapPrimitive.NullSkip marker rather than null, so that element is left out. Pid and
	 * ErrorCode are returned as they are. Any index outside 0 to 7 yields null.
	 */
	public Object getProperty(int idx)
	{
	
		if (idx ==0)
			return Mid!= null?Mid :SoapPrimitive.NullSkip;
		if (idx ==1)
			return Pid;
		if (idx ==2)
			return ErrorCode;
		if (idx ==3)
			return ErrorDescription!= null?ErrorDescription :SoapPrimitive.NullSkip;
		if (idx ==4)
			return CustomName!= null?CustomName :SoapPrimitive.NullSkip;
		if (idx ==5)
			return Name!= null?Name :SoapPrimitive.NullSkip;
		if (idx ==6)
			return UniqueId!= null?UniqueId :SoapPrimitive.NullSkip;
		if (idx ==7)
			return ActiveCashier!= null?ActiveCashier :SoapPrimitive.NullSkip;
		return null;
	}
	
	
	/**
	 * Must equal the number of indices that getProperty and getPropertyInfo handle; a new field
	 * needs this raised and a branch added to both.
	 */
	public int getPropertyCount()
	{
		return 8;
	}
	
	
	/**
	 * Describes index idx by its Java type, element name and namespace, and all eight share one
	 * namespace. An index outside 0 to 7 leaves info unchanged.
	 */
	@SuppressWarnings("rawtypes")
	public void getPropertyInfo(int idx, Hashtable ht, PropertyInfo info)
	{
		
		if (idx ==0)
		{ 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Mid";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if (idx ==1)
		{ 
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "Pid";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if (idx ==2)
		{ 
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "ErrorCode";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if (idx ==3)
		{ 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ErrorDescription";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if (idx ==4)
		{ 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "CustomName";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if (idx ==5)
		{ 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Name";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if (idx ==6)
		{ 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "UniqueId";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if (idx ==7)
		{ 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ActiveCashier";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
	}
	
	public void setProperty(int index, Object value)
	{
	}
	
	/**
	 * Reads by element name, so element order in the response doesn't matter. A null obj returns
	 * at once with all defaults, and a non-SoapObject throws ClassCastException. For each element,
	 * a SoapPrimitive is read through its text, and a value already of the field's type is cast
	 * directly. Any other type, or an absent element, leaves the field as it was.
	 */
	public LogInWs(Object obj, ExtendedSoapSerializationEnvelope __envelope) {
		if (obj== null)
			return;
		SoapObject inObj=(SoapObject) obj;SoapPrimitive j;
		if (inObj.hasProperty("Mid"))
		{
			Object j1= inObj.getProperty("Mid");
			if (j1!= null && j1.getClass().equals(SoapPrimitive.class)){
				j=(SoapPrimitive) j1;
				if (j.toString() != null)
					this.Mid= j.toString();
			}
			else if(j1!= null && j1.getClass().equals(String.class))
			{
				this.Mid = (String)j1;
			}
		}
		
		if (inObj.hasProperty("Pid"))
		{
			Object j1= inObj.getProperty("Pid");
			if (j1!= null && j1.getClass().equals(SoapPrimitive.class)){
				j=(SoapPrimitive) j1;
				// The text must parse as a decimal int, e.g. "42" gives 42. Anything else,
				// including empty text, throws NumberFormatException out of the constructor.
				if (j.toString() != null)
					this.Pid= Integer.parseInt(j.toString());
			}
			else if(j1!= null && j1.getClass().equals(Integer.class))
			{
				this.Pid = (Integer)j1;
			}
		}
		
		if (inObj.hasProperty("ErrorCode"))
		{
			Object j1= inObj.getProperty("ErrorCode");
			if (j1!= null && j1.getClass().equals(SoapPrimitive.class)){
				j=(SoapPrimitive) j1;
				// Same parsing rule as Pid: non-numeric text throws NumberFormatException.
				if (j.toString() != null)
					this.ErrorCode= Integer.parseInt(j.toString());
			}
			else if(j1!= null && j1.getClass().equals(Integer.class))
			{
				this.ErrorCode = (Integer)j1;
			}
		}
		
		if (inObj.hasProperty("ErrorDescription"))
		{
			Object j1= inObj.getProperty("ErrorDescription");
			if (j1!= null && j1.getClass().equals(SoapPrimitive.class)){
				j=(SoapPrimitive) j1;
				if (j.toString() != null)
					this.ErrorDescription= j.toString();
			}
			else if(j1!= null && j1.getClass().equals(String.class))
			{
				this.ErrorDescription = (String)j1;
			}
		}
		
		if (inObj.hasProperty("CustomName"))
		{
			Object j1= inObj.getProperty("CustomName");
			if (j1!= null && j1.getClass().equals(SoapPrimitive.class)){
				j=(SoapPrimitive) j1;
				if (j.toString() != null)
					this.CustomName= j.toString();
			}
			else if(j1!= null && j1.getClass().equals(String.class))
			{
				this.CustomName = (String)j1;
			}
		}
		
		if (inObj.hasProperty("Name"))
		{
			Object j1= inObj.getProperty("Name");
			if (j1!= null && j1.getClass().equals(SoapPrimitive.class)){
				j=(SoapPrimitive) j1;
				if (j.toString() != null)
					this.Name= j.toString();
			}
			else if(j1!= null && j1.getClass().equals(String.class))
			{
				this.Name = (String)j1;
			}
		}
		
		if (inObj.hasProperty("UniqueId"))
		{
			Object j1= inObj.getProperty("UniqueId");
			if (j1!= null && j1.getClass().equals(SoapPrimitive.class)){
				j=(SoapPrimitive) j1;
				if (j.toString() != null)
					this.UniqueId= j.toString();
			}
			else if(j1!= null && j1.getClass().equals(String.class))
			{
				this.UniqueId = (String)j1;
			}
		}
		
		if (inObj.hasProperty("ActiveCashier"))
		{
			Object j1= inObj.getProperty("ActiveCashier");
			if (j1!= null && j1.getClass().equals(SoapPrimitive.class)){
				j=(SoapPrimitive) j1;
				if (j.toString() != null)
					this.ActiveCashier= j.toString();
			}
			else if(j1!= null && j1.getClass().equals(String.class))
			{
				this.ActiveCashier = (String)j1;
			}
		}
		
	}
}
