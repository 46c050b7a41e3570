// Stand-in for the host platform: null-safe string helpers.
package kd.bos.util;

/** The same helpers as the data entity layer's (isEmpty, isNotEmpty, isBlank). */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
