/*
 * Configures EncodedKeyValues with the "?", "&" and "=" separators and a Locale.US character
 * mapper.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;

import java.util.Locale;

public class UrlEncodeQuery extends EncodedKeyValues
{

    public UrlEncodeQuery()
    {
        super( "?", "&", "=", new GenericLocaleReplaceCharacterMapper( Locale.US ) );
    }
}
