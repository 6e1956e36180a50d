package com.cyvenia.mintegrate.sdk.utils;

import com.cyvenia.mintegrate.core.utils.DateFormatUtil;

/**
 * {@link DateFormatUtil} under the name the 001 handlers use.
 */
public class DateUtils extends DateFormatUtil {
}
