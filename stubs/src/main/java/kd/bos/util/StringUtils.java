// Stand-in for the form platform: its second string helper, the same checks as the data one.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
