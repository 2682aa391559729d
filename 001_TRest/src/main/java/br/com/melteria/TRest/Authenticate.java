package br.com.melteria.TRest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Authenticate {

  // "Basic <base64>" -> "login:senha"; a missing or non-Basic header gives ""
  public static String DecodeBasicAuth(String header)
  {
    if (header == null || !header.trim().toLowerCase().startsWith("basic "))
    {
      return "";
    }
    // substring(6) drops the "basic " prefix. Malformed base64 throws IllegalArgumentException
    // instead of giving "".
    return new String(Base64.getDecoder().decode(header.trim().substring(6).trim()), StandardCharsets.UTF_8);
  }
}
