/*
 * Sends a skip-backup request for one backup set and checks the server's one-line reply. run does
 * nothing, so the check happens only when sendAndCheckReply is called; it uses the login name and
 * password from the core profile.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AckSender extends CommandJobBase
{
    private BackupSetType profile = null;

    public AckSender(ProjectInfo core, BackupSetType profile)
    {
        super(core);

        this.profile = profile;
    }

    public final void run()
    {
        return;
    }

    public final void sendAndCheckReply()
    {
        try
        {
            // With ForceJavaFlags enabled, no request is sent and the call returns without error.
            if (ForceJavaFlags.enabled)
            {
                return;
            }

            String loginName = this.core.getProfile().getLoginName();
            String loginPassword = this.core.getProfile().getPassword();
            String s;

            // ImpersonationSettings decides whether the request goes out as impersonated or
            // direct.
            SkipBackupRequest request =
                new SkipBackupRequest(
                    this.core,
                    loginName,
                    loginPassword,
                    this.profile,
                    (ImpersonationSettings.enabled ? RequestType.IMPERSONATED : RequestType.DIRECT));
            InputStream stream = request.openStream();
            BufferedReader rin =
                new BufferedReader(new InputStreamReader(stream));

            s = rin.readLine();

            stream.close();

            // Only a single or doubled OK reply passes; any other first line, including null for
            // an empty reply, becomes the thrown exception's message.
            if (!"<Reply><OK/></Reply>".equals(s) && !"<Reply><OK/></Reply><Reply><OK/></Reply>".equals(s))
            {
              throw new Exception(s);
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
