package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/*
 * Stand-in for Firebase Installations (Google's installation-ID service), which needs a Google
 * project's credentials and Google's servers. It hands out one random installation id, kept for
 * the app's process, through a real Task from play-services-tasks.
 */
public class FirebaseInstallations
{
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    /**
     * A new random id each process in this stub; Firebase keeps one across app restarts.
     */
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstallations getInstance()
    {
        return INSTANCE;
    }

    public Task<String> getId()
    {
        return Tasks.forResult(id);
    }
}
