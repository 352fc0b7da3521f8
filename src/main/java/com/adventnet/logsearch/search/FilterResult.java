/*
 * Maps legacy integer filter codes to display labels and to the Condition enum, and turns a field,
 * value and Condition into one query-string clause. Callers holding an int code convert it with
 * Condition.getCondition, then Condition.toString builds the clause; nothing here keeps state.
 */
package com.adventnet.logsearch.search;

@Deprecated
public class FilterResult
{
  @Deprecated
  public static final int OR=0; 
  @Deprecated
  public static final int AND=1;
  @Deprecated
  public static final int EQUALS=1; // equals is same as AND

  @Deprecated
  public static final int NOT_EQUALS=2;
  @Deprecated
  public static final int STARTS_WITH=3;
  @Deprecated
  public static final int CONTAINS=4;
  @Deprecated
  public static final int GE=5;  
  @Deprecated
  public static final int LE=6;
  @Deprecated
  public static final int DOES_NOT_CONTAIN=7;
  @Deprecated
  public static final int PARTIALEQUALS=8; // equals is same as AND
  @Deprecated
  public static final int PARTIALCONTAINS=9;

  /**
   * Codes with no case, such as a negative number, give "-"; code 1 serves both AND and EQUALS,
   * hence the joint label.
   */
  public static String toString(int condition)
  {
    switch(condition)
    {
      case OR:
        return "OR";
      case AND:
        return "AND/EQUALS";
      case NOT_EQUALS:
        return "NOT_EQUALS";
      case STARTS_WITH:
        return "STARTS_WITH";
      case CONTAINS:
        return "CONTAINS";
      case GE:
        return "GE";
      case LE:
        return "LE";
      case DOES_NOT_CONTAIN:
        return "DOES_NOT_CONTAIN";
      case PARTIALEQUALS:
        return "PARTIALEQUALS";
      case PARTIALCONTAINS:
        return "PARTIALCONTAINS";
      default:
        return "-";
    }
  }

  /**
   * Declared in the same order as the int codes, so each ordinal equals its code, e.g. GE is 5
   * either way.
   */
  public enum Condition
  {
    OR,
    AND,
    NOT_EQUALS,
    STARTS_WITH,
    CONTAINS,
    GE,
    LE,
    DOES_NOT_CONTAINS,
    PARTIALEQUALS,
    PARTIALCONTAINS;

    private static final String DQ = "\"";

    /**
     * Returns null for any code outside 0 to 9; passing that null on to toString would throw a
     * NullPointerException at its switch.
     */
    @Deprecated
    public static Condition getCondition(int condition)
    {
      // the int constants of the outer class are shadowed by the enum constants here
      switch(condition)
      {
        case FilterResult.OR:
          return OR;
        case FilterResult.AND:
          return AND;
        case FilterResult.NOT_EQUALS:
          return NOT_EQUALS;
        case FilterResult.STARTS_WITH:
          return STARTS_WITH;
        case FilterResult.CONTAINS:
          return CONTAINS;
        case FilterResult.GE:
          return GE;
        case FilterResult.LE:
          return LE;
        case FilterResult.DOES_NOT_CONTAIN:
          return DOES_NOT_CONTAINS;
        case FilterResult.PARTIALEQUALS:
          return PARTIALEQUALS;
        case FilterResult.PARTIALCONTAINS:
          return PARTIALCONTAINS;
        default:
          return null;
      }
    }

    /**
     * Expects non-null field_name and value; one pair of enclosing double quotes is removed from
     * value so it is not quoted twice below.
     */
    public static String toString(String field_name,String value,Condition condition){

      if(value.startsWith(DQ) && value.endsWith(DQ)){
        value = value.substring(1, value.length() - 1);
      }

      // escape spaces in the field name, e.g. for field names like Data Object Name
      field_name = field_name.replaceAll("\\ " , "\\\\\\ ");

      // For field host and value web: STARTS_WITH gives host:"web*", GE gives host:["web" TO *],
      // DOES_NOT_CONTAINS gives -host:"*web*", and OR falls to the default, giving host OR "web".
      switch(condition) {
        case AND : case PARTIALEQUALS :    return field_name+":"+DQ+value+DQ;
        // The leading minus negates the equality clause built by the recursive call.
        case NOT_EQUALS                        :    return "-"+toString(field_name, value, AND);
        case STARTS_WITH                :    return field_name+":"+DQ+value+"*"+DQ;
        case CONTAINS                       :    
        case PARTIALCONTAINS             :    return field_name+":"+DQ+"*"+value+"*"+DQ;
        case GE                               :    return field_name+":"+"["+DQ+value+DQ+" TO *"+"]";
        case LE                               :    return field_name+":"+"[*"+" TO "+DQ+value+DQ+"]";
        case DOES_NOT_CONTAINS           :    return "-"+toString(field_name, value, CONTAINS);
        default                               :    return field_name+" "+condition+" "+DQ+value+DQ;
      }
    }
  }
}
