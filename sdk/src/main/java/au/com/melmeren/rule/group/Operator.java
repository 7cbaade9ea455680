/*
 * Boolean operators for combining rules, including the negated NAND and NOR.
 */
package au.com.melmeren.rule.group;

public enum Operator {
    AND, OR, XOR, NAND, NOR
}
