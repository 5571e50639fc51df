package com.zalnoren.mbs.services.media;

import java.io.InputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.protocol.DataSource;

/**
 * A player that reads its media itself, from a locator, a data source or a stream.
 */
public interface MonolithicPlayer extends Player {

	public void setSource(String locator) throws MediaException;

	public void setSource(DataSource source) throws MediaException;

	public void setSource(InputStream stream, String type) throws MediaException;
}
