package com.ixdaria.obc.util.survey;

import com.alrero.backup.JobManager;

import java.io.File;

/**
 * Runs a SurveyJob on the job directory of the given settings source.
 */
public final class SurveyJobLauncher
{

    public SurveyJobLauncher(String planName, String oemId, JobManager settingsSource, boolean isOemUtil) throws Throwable
    {
        File jobDir = settingsSource.getJobDir();
        // All the work happens in the SurveyJob constructor. The instance is not kept.
        SurveyJob surveyJob = new SurveyJob(planName, oemId, settingsSource, jobDir, isOemUtil);
    }
}
