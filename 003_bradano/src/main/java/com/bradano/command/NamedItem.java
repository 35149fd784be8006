package com.bradano.command;

/** This class holds a name together with an index value */
final class NamedItem
{
  String label    = null;
  int    index = 0;

  NamedItem()
  {
  }

  NamedItem(String name, int value)
  {
    label  = name;
    index  = value;
  }

  final char initialLetter()
  {
    if (label == null || label.length() <= 0)
      return ' ';

    String tempName = label.substring(0,1);
    return tempName.toUpperCase().charAt(0);
  }

  @Override
  public final String toString()
  {
    return label;
  }
}
