/*
 * Holds one column test for a SQL WHERE clause as a column, a value and flags. toSqlClause renders
 * it as " col = value", " col = 'value'" or " col LIKE 'value'", chosen by literal and then
 * useLike. toSqlValue renders only the value. String values are SQL-escaped and sanitized when
 * stored and entity-unescaped when rendered; neither rendering method reads negated or checked.
 */
package com.bradano.command;

import com.bradano.XmlUtil;

public final class SqlCondition
{
  public boolean negated = false;
  public String  column  = null;
  private String value   = null;
  public boolean useLike = true;
  public boolean literal = false;
  public boolean checked = false;

  public SqlCondition()
  {
  }

  /**
   * Integer form: useLike is false, so both renderings leave the number bare, e.g. ("qty", 5,
   * false) gives " qty = 5".
   */
  public SqlCondition(final String aColumn, final int aValue, final boolean negated)
  {
    column  = aColumn;
    value   = "" + aValue;
    useLike = false;
    checked = false;
    this.negated = negated;
  }

  public SqlCondition(final String aColumn, final String aValue, final boolean negated)
  {
    column = aColumn;
    value  = XmlUtil.sanitize(XmlUtil.escapeSql(aValue));
    useLike = true;
    checked = false;
    this.negated = negated;
  }

  /**
   * The two boolean parameters are not read. literal becomes true while useLike keeps its default
   * of true, so setValue stores raw text and toSqlClause quotes it after escaping.
   */
  public SqlCondition(boolean tableLiteral, String aColumn, String aValue, boolean tableMatch)
  {
    column = aColumn;
    value  = aValue;
    literal = true;
    negated = false;
    checked = false;
  }

  public final void setValue(String newValue)
  {
    if (!useLike)
    {
      value = newValue;
      return;
    }
    if (literal)
    {
      value = newValue;
      return;
    }
    value = XmlUtil.sanitize(XmlUtil.escapeSql(newValue));
  }

  public final String getValue()
  {
    return value;
  }

  public final String toSqlValue()
  {
    if (useLike && literal)
      return "'" + XmlUtil.escapeSql(XmlUtil.unescapeEntities(value,null)) + "'";
    else if (useLike)
      return "'" + XmlUtil.unescapeEntities(value,null) + "'";
    else if (literal)
      return "'" + XmlUtil.escapeSql(value) + "'";
    else
      return value;
  }

  public final String toSqlClause()
  {
    if (literal)
      return " " + column + " = '" + XmlUtil.escapeSql(value) + "'";
    else if (useLike)
      return " " + column + " LIKE '" + XmlUtil.unescapeEntities(value,null) + "'";
    else
      return " " + column + " = " + value;
  }
}
