/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android): writes the
 * SOAP 1.1 request and reads the reply.
 *
 * Request: Envelope/Body/<method> in the SoapObject's namespace, one child element per property in
 * the order added. With dotNet the children are in the method's namespace (what a .NET service
 * expects), without it they have no namespace. Strings, Integer, Long and Boolean are written as
 * text, byte[] as base64 when MarshalBase64 is registered, null as xsi:nil; each child carries its
 * xsi:type unless implicitTypes.
 * Reply: the first element in the Body; a Fault there throws SoapFault. getResponse() is the text
 * of the single result element inside it; an empty element reads as "anyType{}".
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;
    public boolean implicitTypes;

    /** Set by MarshalBase64.register. */
    MarshalBase64 base64;

    /** The first element of the reply Body. */
    private Element resposta;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The request as UTF-8 bytes (used by HttpTransportSE). */
    public byte[] criaPedido() {
        SoapObject pedido = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
          .append("\" xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
        if (dotNet)
            sb.append('<').append(pedido.name).append(" xmlns=\"").append(texto(pedido.namespace)).append("\">");
        else
            sb.append("<n0:").append(pedido.name).append(" xmlns:n0=\"").append(texto(pedido.namespace)).append("\">");
        for (PropertyInfo pi : pedido.propriedades) {
            Object valor = pi.getValue();
            String tipo;
            String conteudo;
            if (valor == null) {
                sb.append('<').append(pi.name).append(" i:nil=\"true\" />");
                continue;
            } else if (valor instanceof String) {
                tipo = "string";
                conteudo = (String) valor;
            } else if (valor instanceof Integer) {
                tipo = "int";
                conteudo = valor.toString();
            } else if (valor instanceof Long) {
                tipo = "long";
                conteudo = valor.toString();
            } else if (valor instanceof Boolean) {
                tipo = "boolean";
                conteudo = valor.toString();
            } else if (valor instanceof byte[] && base64 != null) {
                tipo = "base64Binary";
                conteudo = base64.escreve((byte[]) valor);
            } else {
                throw new RuntimeException("Cannot serialize: " + valor);
            }
            sb.append('<').append(pi.name);
            if (!implicitTypes)
                sb.append(" i:type=\"d:").append(tipo).append('"');
            sb.append('>').append(texto(conteudo)).append("</").append(pi.name).append('>');
        }
        sb.append(dotNet ? "</" : "</n0:").append(pedido.name).append('>');
        sb.append("</v:Body></v:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String texto(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\r", "&#13;");
    }

    /** Reads the reply (used by HttpTransportSE); a Fault in the Body throws SoapFault. */
    public void leResposta(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            envelope = f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Invalid SOAP reply: " + e.getMessage(), e);
        }
        Element body = filho(envelope, "Body");
        Element primeiro = body == null ? null : primeiroFilho(body);
        if (primeiro == null)
            throw new IOException("Invalid SOAP reply: no element in the Body");
        if ("Fault".equals(primeiro.getLocalName()) && ENV.equals(primeiro.getNamespaceURI())) {
            Element code = filho(primeiro, "faultcode");
            Element str = filho(primeiro, "faultstring");
            throw new SoapFault(code == null ? "" : code.getTextContent(),
                    str == null ? "" : str.getTextContent());
        }
        resposta = primeiro;
    }

    /**
     * The single result inside the reply's first Body element: its text, "anyType{}" when the
     * element is empty, null when there is no result element or it is nil.
     */
    public Object getResponse() {
        Element r = resposta == null ? null : primeiroFilho(resposta);
        if (r == null || "true".equals(r.getAttributeNS(XSI, "nil")))
            return null;
        if (!r.hasChildNodes())
            return "anyType{}";
        return r.getTextContent();
    }

    private static Element primeiroFilho(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static Element filho(Element e, String nomeLocal) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && nomeLocal.equals(n.getLocalName()))
                return (Element) n;
        return null;
    }
}
