/*
 * Declares an empty class with no fields or methods.
 */
package site.obvoro.npl;

public class NPLConfig {

}
