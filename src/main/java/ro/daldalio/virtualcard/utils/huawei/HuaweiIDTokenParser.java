/*
 * Declares an empty public class that has no fields, methods or constructors.
 */
package ro.daldalio.virtualcard.utils.huawei;

public class HuaweiIDTokenParser {
}
