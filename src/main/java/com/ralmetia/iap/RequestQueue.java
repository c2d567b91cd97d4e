package com.ralmetia.iap;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Shared queue of HttpRequestTasks: each runs on its own worker thread, at most five at once; a
 * finishing task starts the next waiting one.
 */
final class RequestQueue{

	private static RequestQueue instance;
	final Vector waiting = new Vector();
	final Vector active = new Vector();

	static synchronized RequestQueue getInstance(){
		if(instance == null){
			instance = new RequestQueue();
		}
		return instance;
	}

	final synchronized void startNext(){
		if(active.size() < 5 && !waiting.isEmpty()){
			HttpRequestTask task = (HttpRequestTask)waiting.remove(0);
			active.add(task);
			new Thread(task).start();
		}
	}

	/**
	 * Returns null when the text is not well-formed XML.
	 */
	static Document parseXml(String xml){
		try{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * The text of the first node, or null when there is no node or it has no text.
	 */
	static String getNodeText(NodeList nodes){
		if(nodes == null || nodes.getLength() == 0){
			return null;
		}
		Node text = nodes.item(0).getFirstChild();
		return text == null ? null : text.getNodeValue();
	}
}
