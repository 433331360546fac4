/*
 * Stand-in for Android's print service, which this host lacks behind its PrintManager: print
 * records each job's name and document adapter, as a print spooler would take them.
 */
package com.pririvia.zsibugay.atlas.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintService {
    public static final List<String> JOB_NAMES = new ArrayList<>();
    public static final List<PrintDocumentAdapter> ADAPTERS = new ArrayList<>();

    @Implementation
    protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        JOB_NAMES.add(jobName);
        ADAPTERS.add(adapter);
        return null;
    }

    public static void reset() {
        JOB_NAMES.clear();
        ADAPTERS.clear();
    }
}
