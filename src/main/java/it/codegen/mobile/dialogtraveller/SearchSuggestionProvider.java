/*
 * Stores recent search queries for suggestions under this authority, which must match the
 * provider's manifest declaration.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "it.codegen.mobile.dialogtraveller.SearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
