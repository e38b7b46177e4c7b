package com.ixdaria.alrero;

/**
 * A source page of a backup set: it shows the sources of the set's application and has its own
 * help page.
 */
public interface SourcePage extends HelpPage
{
}
