package com.bradano.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LicenceLoadTest {

  private static String refusal(String content) throws Exception {
    File file = File.createTempFile("licence", ".lic");
    Files.writeString(file.toPath(), content);
    return assertThrows(LicenceException.class, () -> Licence.load(file)).getMessage();
  }

  @Test
  void filesFailingTheChecksAreRefusedWithTheReason() throws Exception {
    assertEquals("Attempt to upload incorrect or malicious attack file", refusal("HOSTNAME=ab';DROP TABLE security\n"));
    assertEquals("Licence file too short", refusal("HOSTNAME=ab\nACCOUNT NAME=acme\n"));
    assertEquals("Incorrect licence file format", refusal("A=1\nB=2\nC=3\nD=4\nE=5\nF=6\nG=7\nH=8\nI=9\nJ=10\nK=11\nPORTAL=p.example?x=1\n"));
    assertThrows(LicenceException.class, () -> Licence.load(new File("/nonexistent/licence.lic")));
  }
}
