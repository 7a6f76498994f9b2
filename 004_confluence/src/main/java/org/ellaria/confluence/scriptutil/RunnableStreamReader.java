/*
 * Reads one InputStream to its end on whatever thread runs it, as text lines, an image or raw
 * bytes, according to the Type chosen at construction. It keeps the result and any IOException in
 * fields for the caller to read afterwards, and closes the stream in every case.
 */
package org.ellaria.confluence.scriptutil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class RunnableStreamReader implements Runnable {
	
	public enum Type {TEXT,IMAGE,BYTES};

	private final InputStream stream;
	private final Type type;
	private List<String> list = null;
	private BufferedImage image = null;
	private byte [] bytes = null;
	/**
	 * Holds the IOException from the read, or null on success. The getters for the types that were
	 * not requested return null.
	 */
	private Exception exception = null;

	public RunnableStreamReader (InputStream stream, Type type) {
		this.stream = stream;
		this.type = type;
	}

	public List<String> getList(){
		return list;
	}

	public BufferedImage getImage(){
		return image;
	}

	public byte [] getBytes(){
		return bytes;
	}

	public Exception getException(){
		return exception;
	}

	@Override
	public void run() {
		switch (type){
			case TEXT : 
				readText();
				break;
			case IMAGE :
				readImage();
				break;		
			case BYTES:
				readBytes();
				break;
		}
	}

	public void readText () {
		list = new ArrayList<String>();
		// InputStreamReader without a charset decodes with the platform default. On an IOException
		// the list keeps the lines read so far.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	
		try {
			for (String line = reader.readLine(); line != null; line = reader
					.readLine()) {
				list.add(line);
			}
		} catch (IOException exception) {
			this.exception = exception;
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	public void readBytes(){
		try {
			bytes = IOUtils.toByteArray(stream);
		}catch (IOException exception) {
			this.exception = exception;
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	public void readImage(){
		try {
			// ImageIO.read returns null when no installed reader recognises the data, so image can
			// be null without any exception.
			image = ImageIO.read(stream);
		}catch (IOException exception) {
			this.exception = exception;
		}	
		finally {
			IOUtils.closeQuietly(stream);
		}
	}
}
