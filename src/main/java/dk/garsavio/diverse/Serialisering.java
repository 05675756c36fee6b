package dk.garsavio.diverse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Gemmer og henter objekter i filer med Java-serialisering */
public class Serialisering {

	/** Gemmer objektet (som skal kunne serialiseres) i filen */
	public static void gem(Object obj, String filnavn) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filnavn));
		try {
			out.writeObject(obj);
		} finally {
			out.close();
		}
	}

	/** Henter objektet gemt med gem() */
	public static Object hent(String filnavn) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(filnavn));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
