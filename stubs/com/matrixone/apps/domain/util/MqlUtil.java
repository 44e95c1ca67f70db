/*
 * Stand-in for the PLM host's MQL command runner.
 */
package com.matrixone.apps.domain.util;

import java.util.List;

import matrix.db.Context;

public class MqlUtil {

    public static String mqlCommand(Context context, String command, List<String> args) throws FrameworkException {
        throw new FrameworkException("No command store: " + command);
    }
}
