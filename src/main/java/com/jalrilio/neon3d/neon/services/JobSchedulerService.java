/*
 * Restarts ScreenRecieverService when this job starts, when it is stopped, or when its task is
 * removed. On Android O and later it uses a foreground-service start, and on older versions a
 * plain start. Both job callbacks return false, so the job is treated as finished and is not
 * rescheduled from here.
 */
package com.jalrilio.neon3d.neon.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

public class JobSchedulerService extends JobService {
  
    
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {


            // From API 26 a background start needs startForegroundService, so the started service
            // has to promote itself to the foreground; older versions accept startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(
                        new Intent(getApplicationContext(), ScreenRecieverService.class));
            } else {
                startService(new Intent(getApplication(), ScreenRecieverService.class));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // False tells the scheduler no work continues on another thread, so the job ends right
        // after the start request.
        return false;
    }



    @Override
    public boolean onStopJob(final JobParameters jobParameters) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(
                        new Intent(getApplicationContext(), ScreenRecieverService.class));
            } else {
                startService(new Intent(getApplication(), ScreenRecieverService.class));
            }
            // False here means the job is not to be retried after the system stops it.
            return false;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(
                    new Intent(getApplicationContext(), ScreenRecieverService.class));
        } else {
            startService(new Intent(getApplication(), ScreenRecieverService.class));
        }

    }


}
