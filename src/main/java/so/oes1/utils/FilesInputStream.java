package so.oes1.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The bytes of the files of a list, one file after another, in list order; each file is closed as it is used up.
 */
public class FilesInputStream extends SequenceInputStream
{
	public FilesInputStream(List files) throws FileNotFoundException
	{
		super(Collections.enumeration(open(files)));
	}

	/**
	 * Every file is opened here, before any byte is read, so a missing file fails the constructor
	 * instead of a later read.
	 */
	private static List open(List files) throws FileNotFoundException
	{
		List streams = new ArrayList();
		for (int i = 0; i < files.size(); i++)
		{
			streams.add(new FileInputStream((File) files.get(i)));
		}
		return streams;
	}
}
