package it.codegen.mobile.dialogtraveller.util;

/**
 * Parser for a directions request through waypoints: its reply has one leg per stop, and the
 * overview polyline that GoogleParser reads already runs through all of them.
 */
public class GoogleParserWaypoint extends GoogleParser {

	public GoogleParserWaypoint(String feedUrl) {
		super(feedUrl);
	}
}
