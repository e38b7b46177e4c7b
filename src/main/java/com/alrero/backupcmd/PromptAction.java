package com.alrero.backupcmd;

/**
 * The action an overwrite question offers (OverwritePrompt.getAction); no caller reads its values.
 */
public interface PromptAction
{
}
