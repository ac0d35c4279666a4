/*
 * Maps text in two passes. First every literal key is replaced by its value, each replacement
 * working on the previous one's result. Then each added operation transforms the text, using the
 * locale given at construction.
 */
package com.pelmevex.android.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Replaces literal strings in the order they were added, then applies the operations in the order
 * they were added, with the given locale.
 */
public class GenericLocaleReplaceCharacterMapper implements CharacterMapper
{
	private final Locale locale;
	private final List<KeyValue> replacements = new ArrayList<KeyValue>();
	private final List<MapOperation> operations = new ArrayList<MapOperation>();

	public GenericLocaleReplaceCharacterMapper(Locale locale)
	{
		this.locale = locale;
	}

	@Override
	public void add(String key, String value)
	{
		replacements.add(new KeyValue(key, value));
	}

	@Override
	public void add(MapOperation operator)
	{
		operations.add(operator);
	}

	@Override
	public String replace(String value)
	{
		if (value == null)
		{
			return null;
		}

		String result = value;
		// Order matters: with "a"→"b" added before "b"→"c", an "a" ends up as "c"; added the other
		// way round, it ends up as "b". String.replace treats keys literally, not as regexes.
		for (KeyValue kv : replacements)
		{
			result = result.replace(kv.key, kv.value);
		}
		for (MapOperation operation : operations)
		{
			result = operation.invoke(result, locale);
		}
		return result;
	}
}
