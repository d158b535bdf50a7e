package com.ibm.ws.xd.config.workclass.util;

/**
 * Utilities for work-class rules. The rule classes log under this class's name.
 */
public class WorkClassRulesUtil {
}
