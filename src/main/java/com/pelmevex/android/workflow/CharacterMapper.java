/*
 * Contract for mappers that rewrite a string through key/value substitutions and whole-string
 * operations; the enum supplies the operations and KeyValue is a plain pair.
 */
package com.pelmevex.android.workflow;

import java.util.Locale;

public interface CharacterMapper
{
	public class KeyValue
	{
		public final String key;
		public final String value;
		
		public KeyValue(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
	}
	
	public enum MapOperation
	{
		ToLower()
		{
			public String invoke(String value, Locale locale)
			{
				return value.toLowerCase(locale);
			}
		},
		ToUpper()
		{
			public String invoke(String value, Locale locale)
			{
				return value.toUpperCase(locale);
			}			
		},
		/**
		 * Unlike the other two operations, ignores the locale and strips leading and trailing
		 * whitespace.
		 */
		Trim()
		{
			public String invoke(String value, Locale locale)
			{
				return value.trim();
            }			
		};
	
		public abstract String invoke(String value, Locale locale);
	}
	
	public void add(String key, String value);
	public String replace(String value);
	public void add(MapOperation operator);
}
