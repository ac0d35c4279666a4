package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;

import java.util.Locale;

public class DfpEncodeQuery extends EncodedKeyValues
{
	// values are lower-cased, spaces become underscores and separator characters are removed
	public DfpEncodeQuery()
	{
		// Locale.US is passed, so the lower-casing does not change with the device language.
		super(";", ";", "=", new GenericLocaleReplaceCharacterMapper(Locale.US));
		mapper.add("/", "");
		mapper.add("=", "");
		mapper.add(";", "");
		mapper.add(" ", "_");
		mapper.add(CharacterMapper.MapOperation.ToLower);
	}
}
