package org.ellaria.confluence.scriptutil;

import jakarta.xml.bind.DatatypeConverter;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the utility function to validate a given Url if it belongs to any on-premise ip or not
 * based on the parameter given for blockedNetworkIpRanges and blockedNetworkIpRangesValues
 */
public class URLValidation {
    protected static final Logger log = LoggerFactory.getLogger(URLValidation.class);

    private static final List<String> blackSubnetList = new LinkedList<String>(Arrays.asList(
            "10.0.0.0/8",
            "100.64.0.0/10",
            "127.0.0.0/8",
            "169.254.0.0/16",
            "172.16.0.0/12",
            "192.168.0.0/16",
            "192.0.0.0/24",
            "198.18.0.0/15",
            "255.255.255.255/32",
            "0.0.0.0/32",
            "192.0.2.0/24",
            "192.88.99.0/24",
            "198.51.100.0/24",
            "203.0.113.0/24",
            "224.0.0.0/4",
            "240.0.0.0/4"));

    /**
     * This method validate whether the given url will throw exception or not
     * User input, if given, is used in place of blackSubnetList for this check
     *
     * @param inputUrl Url String that should be checked to validate if it belongs to on-prem IP
     * @param blacklistDomainValues list of on-premise IPs defined in blockedNetworkIpRangesValues param
     * @throws IllegalArgumentException if host is an on-prem IP
     */
    public static void checkBlackListUrl(String inputUrl, String[] blacklistDomainValues) throws IllegalArgumentException {
        String hostOfUrl;
        try {
            log.debug("In URLValidation checkBlackListUrl..");
            hostOfUrl = getHostOfUrl(inputUrl);
            if (hostOfUrl == null)
                throw new URISyntaxException(inputUrl, "no host");
            hostOfUrl = getDecimalIp(hostOfUrl);
            InetAddress address = InetAddress.getByName(hostOfUrl);//resolves the host, fails for an unknown host
            String ip = address.getHostAddress(); //textual IP address of the host

            if(isInternalIpAddress(address) || isInternalBlockedIp(ip,blacklistDomainValues)){
                log.error("Error occured..Invalid URL: Internal IPs are not supported");
                throw new IllegalArgumentException("Error loading data from " + inputUrl);
            }

        }catch(UnknownHostException | URISyntaxException | MalformedURLException e){
            log.error("Error occured..Invalid URL: unknown host or invalid URL syntax");
            throw new IllegalArgumentException("Invalid URL: unknown host or invalid URL syntax");
        }
    }

    /**
     * This method validate the given url using the default blackSubnetList
     *
     * @param inputUrl Url String that should be checked to validate if it belongs to on-prem IP
     * @throws IllegalArgumentException if host is an on-prem IP
     */
    public static void checkBlackListUrl(String inputUrl) throws IllegalArgumentException {
        checkBlackListUrl(inputUrl, null);
    }


    /**
     * This method returns host name for the url
     *
     * @param urlStr url to parse
     * @return String host name of the url
     * @throws URISyntaxException if the url is not a valid URI
     */
    public static String getHostOfUrl(String urlStr) throws URISyntaxException{
        URI url = new URI(urlStr);
        return url.getHost();
    }


    /**
     * This method check if the url belongs to on-prem or not by comparing with a list of on-prem ips
     * If user provides any ips, they are used in place of the blackSubnetList for this check
     *
     * @param ipAddress IP address to check
     * @param blacklistDomainValues list of on-premise IPs defined in blockedNetworkIpRangesValues param
     * @return true if the IP matches or lies in one of the blocked subnets
     */
    public static boolean isInternalBlockedIp(String ipAddress, String[] blacklistDomainValues){

        List<String> subnetList = blackSubnetList;
        if(blacklistDomainValues != null && blacklistDomainValues.length>0){
            subnetList = Arrays.asList(blacklistDomainValues);
        }
        for(String subnet:subnetList){
            SubnetUtils utils = new SubnetUtils(subnet);
            if(ipAddress.equals(subnet.split("/")[0]) || utils.getInfo().isInRange(ipAddress)){
                return true;
            }
        }
        return false;
    }


    /**
     * This method gives true if the given IP is a wildcard or loopback address or belongs to
     * any network interface card, else false
     *
     * @param addr InetAddress for Input IP of URL
     * @return boolean value to show whether URL belong to On-Prem IP or not
     * @throws UnknownHostException
     * @throws MalformedURLException
     */
    public static boolean isInternalIpAddress(InetAddress addr) throws UnknownHostException, MalformedURLException {

        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
            return true;

        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            log.error("Error occured..",e);
        }
        return false;
    }

    /**
     * This method returns the ipAddress in dotted decimal format, converting octal parts or a hex address
     * @param ipAddress host or IP address
     * @return String decimal IP Address
     * @throws UnknownHostException
     */
    private static String getDecimalIp(String ipAddress) throws UnknownHostException{
        String[] ipArr = ipAddress.split("\\.");
        String parsedIp = ipAddress;
        if(ipArr.length == 4){
            try {
                parsedIp = String.join(".", getDecimalNumber(ipArr[0]), getDecimalNumber(ipArr[1]),
                        getDecimalNumber(ipArr[2]), getDecimalNumber(ipArr[3]));
            } catch (NumberFormatException e){
                parsedIp = ipAddress;
            }
        } else if(ipArr.length == 1 && ipArr[0].startsWith("0x")){
            InetAddress ip = InetAddress.getByAddress(DatatypeConverter.parseHexBinary(ipArr[0].substring(2)));
            parsedIp = ip.getHostAddress();
        }
        return parsedIp;
    }

    /**
     * This method returns the decimal value of an integer
     * received as String, read as octal when it starts with 0
     *
     * @param octOrDecNum number received as String
     * @return decimal number
     */
    private static String getDecimalNumber(String  octOrDecNum){
        Integer returnVal = 0;
        if(octOrDecNum.startsWith("0")){
            returnVal = Integer.parseInt(octOrDecNum, 8);
        } else {
            returnVal = Integer.parseInt(octOrDecNum);
        }
        return  String.valueOf(returnVal);
    }
}
