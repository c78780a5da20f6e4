/*
 * Empty marker interface that declares no methods.
 */
package it.codegen.mobile.dialogtraveller.music.util;

public interface MusicItem {	

}
