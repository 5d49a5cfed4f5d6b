/**
 * One script variable: its name and its current value.
 */
public class VariableEntry {
    String name;
    int value;
}
