/*
 * Holds an IPv4 or IPv6 address as an unsigned integer with its bit width and prefix length. parse
 * builds one from text, hostText and literal turn it back into text, and Storage.accepts limits
 * which values each storage kind takes.
 */
package com.torneren.tdp.dbmodel.types;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/** Canonical unsigned integer and prefix bits for an IPv4 or IPv6 value. */
public record IpAddress(BigInteger number, int addressBits, int prefixLength) {

  /** Longest IPv6 host text plus a "/128" prefix. */
  public static final int MAX_TEXT_LENGTH = 43;

  /** Storage kinds and which values each one accepts. */
  public enum Storage {
    ADDRESS,
    NETWORK,
    IPV4_HOST,
    IPV6_HOST;

    public boolean accepts(IpAddress value) {
      return switch (this) {
        case ADDRESS -> true;
        case NETWORK -> value.isNetwork();
        case IPV4_HOST -> value.addressBits == 32 && value.prefixLength == 32;
        case IPV6_HOST -> value.addressBits == 128 && value.prefixLength == 128;
      };
    }
  }

  public IpAddress {
    Objects.requireNonNull(number, "number");
    // Width must be 32 or 128, and the number must fit in that width.
    if ((addressBits != 32 && addressBits != 128)
        || prefixLength < 0
        || prefixLength > addressBits
        || number.signum() < 0
        || number.bitLength() > addressBits) {
      throw new IllegalArgumentException("Invalid IP address or prefix");
    }
  }

  /**
   * Parses an address with an optional prefix; an IPv6 literal that resolves to an IPv4 address
   * keeps its IPv4-mapped IPv6 form.
   */
  public static IpAddress parse(String literal) {
    int slash = literal.indexOf('/');
    String host = slash < 0 ? literal : literal.substring(0, slash);
    if (host.indexOf('%') >= 0 || host.indexOf('[') >= 0 || host.indexOf(']') >= 0) {
      throw new IllegalArgumentException("Invalid IP address literal");
    }
    boolean ipv6 = host.indexOf(':') >= 0;
    // Any IPv4 text without exactly three dots is rejected before it reaches ofLiteral.
    if (!ipv6 && host.chars().filter(c -> c == '.').count() != 3) {
      throw new IllegalArgumentException("Invalid IPv4 address literal");
    }
    byte[] bytes =
        (ipv6 ? Inet6Address.ofLiteral(host) : Inet4Address.ofLiteral(host)).getAddress();
    BigInteger number = new BigInteger(1, bytes);
    if (ipv6 && bytes.length == 4) {
      number = number.or(BigInteger.valueOf(0xffffL).shiftLeft(32));
    }
    int width = ipv6 ? 128 : 32;
    int prefix = width;
    if (slash >= 0) {
      String digits = literal.substring(slash + 1);
      // Three digits at most keeps parseInt in range; a prefix above the width, such as /200,
      // fails in the constructor.
      if (!digits.matches("[0-9]{1,3}")) {
        throw new IllegalArgumentException("Invalid IP prefix");
      }
      prefix = Integer.parseInt(digits);
    }
    return new IpAddress(number, width, prefix);
  }

  public boolean isNetwork() {
    return number.signum() == 0 || number.getLowestSetBit() >= addressBits - prefixLength;
  }

  public String hostText() {
    byte[] bytes = new byte[addressBits / 8];
    byte[] significant = number.toByteArray();
    int length = Math.min(bytes.length, significant.length);
    System.arraycopy(significant, significant.length - length, bytes, bytes.length - length, length);
    try {
      InetAddress address =
          addressBits == 32
              ? InetAddress.getByAddress(bytes)
              : Inet6Address.getByAddress(null, bytes, -1);
      return address.getHostAddress();
    } catch (UnknownHostException impossible) {
      throw new AssertionError(impossible);
    }
  }

  public String literal() {
    return hostText() + "/" + prefixLength;
  }
}
