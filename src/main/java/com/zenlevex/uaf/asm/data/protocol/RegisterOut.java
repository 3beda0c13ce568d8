/*
 * Holds a registration result's assertion scheme and assertion text, and serializes itself to JSON
 * through toString. Its main method exercises Android's Base64 on a fixed sample string.
 */
package com.zenlevex.uaf.asm.data.protocol;

import android.util.Base64;

import com.google.gson.Gson;

public class RegisterOut {
    public String assertionScheme;
    public String assertion;

    /**
     * Uses android.util.Base64, so it needs the Android platform classes at run time.
     */
    public static void main(String args[])
    {
        String base64 = "AT42AwM-1QALLgkAMDAxQSMyMTIxDi4HAAABAQEAAAEKLiAAbpqP9mXHYrMioFxYrOvhaxbIBRrakbIRDi0A9pD1b3sJLiAAyDNCzmCEjxsmtAMc1J9L_SAB1XP58Po1MJOSOu1A8eYNLggA3gAAAH8AAAAMLkEABOJeR7cgQp54Q8JUOyYHrezRWdqGHsAo4AfImUhqo1G44MmV37xqcFe5v_Jvc7C_RlqJFzuIYyEGc8wrSB8G0O0EASAAtlF1PMKRZURMRzX7o4sEcuQH5vjb0YrQOsmta8GpMxIHPlkCBi5AAPab9OZd2rjYSis7_f0qVJ_TEtmLyHw1whySkKWQk2rkfLbVZAW5oC7NhMrerl0Eyk8_ntCT6qEZKAqvM-X1F-4FLhECMIICDTCCAbQCAgCmMAkGByqGSM49BAEwgZExCzAJBgNVBAYTAkNOMRAwDgYDVQQIEwdCZWlqaW5nMRAwDgYDVQQHEwdCZWlqaW5nMRYwFAYDVQQKEw1ub2tub2tsYWJzLmNuMQwwCgYDVQQLFANSJkQxEDAOBgNVBAMTB1JvY2sgQ0ExJjAkBgkqhkiG9w0BCQEWF3JvY2sud2FuZ0Bub2tub2tsYWJzLmNuMB4XDTE2MDIyNTA4NDgwOVoXDTI2MDIyMjA4NDgwOVowgZMxCzAJBgNVBAYTAkNOMRAwDgYDVQQIEwdCZWlqaW5nMRAwDgYDVQQHEwdCZWlqaW5nMRYwFAYDVQQKEw1ub2tub2tsYWJzLmNuMQwwCgYDVQQLFANSJkQxEjAQBgNVBAMUCTAwMUEjMjEyMTEmMCQGCSqGSIb3DQEJARYXcm9jay53YW5nQG5va25va2xhYnMuY24wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQs0STWZx3DdOKol3w2HRM6ww_SqWqiaK8XFKGRBDQeW7bmHbPbaLzMdRwuicqTrpG1Q94pmo-hD_WaLCAjPemZMAkGByqGSM49BAEDSAAwRQIhAKG8mZUiC6CVEDTK5moLG2m13ombVJKJR2bbxE-WllgGAiALajY5xvS373zCJG-zfo7nujOPkkhZ-qQ-kpu3vpIRNw";
        // URL_SAFE selects the alphabet with '-' and '_', which matches the characters in the
        // sample string above.
        byte[] decoded = Base64.decode(base64.getBytes(),Base64.URL_SAFE);
        // Prints the Base64 encoding of the sample string's own characters, not of the decoded
        // bytes.
        System.out.println(Base64.encodeToString(base64.getBytes(),Base64.URL_SAFE));

    }
    /**
     * Gson serializes both public fields, and any null field is omitted from the output.
     */
    @Override
    public String toString(){
        return new Gson().toJson(this);
    }
}
