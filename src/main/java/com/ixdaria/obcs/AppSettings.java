/*
 * Two getters for the language and the environment strings; each implementation decides their
 * values and format.
 */
package com.ixdaria.obcs;

/**
 * The client's settings as a restore action reads them: the language of its messages and the
 * environment it runs in. The client's context, AppConfig, is one.
 */
public interface AppSettings
{
	String getLanguage();

	String getEnvironment();
}
