/*
 * Keeps a template name and its values without filling them in. The template is also the content,
 * but toString gives the template followed by its values.
 */
package com.ixdaria.afc.event;

/**
 * A message given as a template name and the values to fill in, optionally with the backup set
 * it is about and a detail.
 */
public class TemplateEvent extends EventMessage
{
    private final String template;
    private final Object[] values;
    private final String setName;
    private final String detail;

    public TemplateEvent(String template, Object[] values)
    {
        // The set name and detail default to empty strings, not null.
        this(template, values, "", "");
    }

    public TemplateEvent(String template, Object[] values, String setName, String detail)
    {
        super(null, template);
        this.template = template;
        // A null value array becomes an empty one, so toString gives, for example, "T []".
        this.values = values == null ? new Object[0] : values;
        this.setName = setName;
        this.detail = detail;
    }

    public String getTemplate()
    {
        return template;
    }

    public Object[] getValues()
    {
        // Returns the stored array itself, so a caller's changes to it are seen by every later
        // reader.
        return values;
    }

    public String getSetName()
    {
        return setName;
    }

    public String getDetail()
    {
        return detail;
    }

    public String toString()
    {
        // Template "T" with values "a" and 1 gives "T [a, 1]".
        return template + " " + java.util.Arrays.toString(values);
    }
}
