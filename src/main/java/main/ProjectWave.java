/*
 * Copies the WAVECAR file record by record into WAVECAR.out, changing only the band occupations:
 * bands whose energy lies inside the command-line range get the chosen occupation, and all other
 * bands get zero. main first reads the 24-byte start of the header to learn the record length. It
 * then reopens the file and walks it in fixed-length records: the header, a record with k-point
 * count, band count, cutoff and lattice vectors, and for each k-point one energy/occupation record
 * followed by one coefficient record per band. The read and write helpers share little-endian
 * buffers sized to one record, so every output record has the input's length.
 */
package main;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;

public class ProjectWave {

	public static void main(String[] args){

		/** Energy band boundaries */
		double eMin = 0.0;
		double eMax = 0.0;
		

		/** Occupation assigned to bands within the energy range */
		double occupation = 0.0;

		try{

			// Any missing or non-numeric argument falls into the catch below, which prints usage
			// and exits with status 0.
			eMin = Double.valueOf(args[0]);
			eMax = Double.valueOf(args[1]);
			occupation = Double.valueOf(args[2]);

			//Sort the energy bounds
			double tmp = eMax;
			// Bounds may be given in either order; for example, arguments 2 -1 0.5 become eMin =
			// -1 and eMax = 2.
			if(eMin > eMax){
				eMax = eMin;
				eMin = tmp;
			}
		}
		catch(Exception ex){
			System.out.println("Specify energy range in arguements: E-min E-max, and preferred occupation within energy range");
			System.exit(0);
		}

		/** Input file */
		File wavecarFile = new File("WAVECAR");
		
		/** Output file */
		File outputFile = new File("WAVECAR.out");

		try{

			/** Input file reader */
			FileInputStream in = new FileInputStream(wavecarFile);

			/** Output file writer */
			FileOutputStream out = new FileOutputStream(outputFile);

			try{

				/** ByteBuffer of 24 bytes (three doubles) to read the header record from input file */
				ByteBuffer bIn = ByteBuffer.allocate(24);

				// The order must be set before the view is made, because the DoubleBuffer view
				// takes the byte order the ByteBuffer has at that moment.
				bIn.order(ByteOrder.LITTLE_ENDIAN);


				/** DoubleBuffer viewing bIn */
				DoubleBuffer dIn = bIn.asDoubleBuffer();

				/** Buffer to store record */
				double[] rec = readRecord(24, 3, in, bIn, dIn);

				/** Number of bytes encoding a single record */
				int recordLength = (int)rec[0];

				/** Spin flag */
				int numSpin = (int)rec[1];

				/** TAG specifying precision */
				int precisionFlag = (int)rec[2];
				boolean doublePrecision = precisionFlag == 45210;

				System.out.println("record length: \t" + recordLength);
				System.out.println("num spin: \t" + numSpin);
				System.out.println("prec flag: \t" + precisionFlag);
				System.out.println();


				// Every later record is recordLength bytes long; dIn and fIn are both views over
				// this one array, so a single read can be decoded as doubles or as floats.
				bIn = ByteBuffer.allocate(recordLength);
				bIn.order(ByteOrder.LITTLE_ENDIAN);
				
				dIn = bIn.asDoubleBuffer();
				FloatBuffer fIn = bIn.asFloatBuffer();


				// Only 24 bytes have been consumed so far; reopening below restarts at byte 0 so
				// the header can be skipped as one whole record.
				in.close();

				/** ByteBuffer of one record length to write raw bytes to output file */
				ByteBuffer bOut = ByteBuffer.allocate(recordLength);
				bOut.order(ByteOrder.LITTLE_ENDIAN);

				/** DoubleBuffer viewing bOut */
				DoubleBuffer dOut = bOut.asDoubleBuffer();
				FloatBuffer fOut = bOut.asFloatBuffer();

				// The three header values are written zero-padded to a full recordLength.
				writeRecord(recordLength, rec, out, bOut, dOut);

				//Reopen the input and skip the full-length header record
				in = new FileInputStream(wavecarFile);
								
				readRecord(recordLength, 0, in, bIn, dIn);

				// Twelve doubles: k-point count, band count, energy cutoff, then the three lattice
				// vectors row by row, so latticeVectors[i][j] is rec[3*i + j + 3]; for example,
				// latticeVectors[1][2] is rec[8].
				rec = readRecord(recordLength, 12, in, bIn, dIn);

				/** number of k-points */
				int numKPoints = (int)rec[0];

				/** Number of energy bands */
				int numBands = (int)rec[1];

				/** Plane wave basis energy cutoff */
				double energyCutoff = rec[2];

				/** Real-space lattice vectors */
				double[][] latticeVectors = new double[3][3];
				for(int i = 0; i < 3; i++){
					for(int j = 0; j < 3; j++)
						latticeVectors[i][j] = rec[3*i + j + 3];
				}

				System.out.println("num k-points: \t" + numKPoints);
				System.out.println("num bands: \t" + numBands);
				System.out.println("energy cutoff: \t" + energyCutoff);
				System.out.println();
				for(int i = 0; i < 3; i++)
					System.out.println("a" + i + ":  \t" + latticeVectors[i][0] + "\t" + latticeVectors[i][1] + "\t" + latticeVectors[i][2]);
				System.out.println();
				System.out.println();
				
				writeRecord(recordLength, rec, out, bOut, dOut);

				// Each k-point occupies 1 + numBands records: an energy/occupation record, then
				// one coefficient record per band. With spin flag 2 all k-points repeat for the
				// second spin.
				for(int kIdx = 0; kIdx < numKPoints * numSpin; kIdx++){

					// Layout: plane-wave count, three k coordinates, then one (real energy,
					// imaginary energy, occupation) triple per band, so band 1 sits at rec[7..9].
					rec = readRecord(recordLength, 4 + numBands * 3, in, bIn, dIn);

					/** Number of plane waves */
					int numPlaneWaves = (int)rec[0];

					/** K-point coordinates */
					double[] k = new double[3];
					k[0] = rec[1];
					k[1] = rec[2];
					k[2] = rec[3];

					// Diagnostics are printed for the first four k-points only.
					if(kIdx < 4){
						System.out.println("num plane waves: " + numPlaneWaves);
						System.out.println("k: \t" + k[0] + "\t" + k[1] + "\t" + k[2]);
					}

					/** Real components of band energy eigenvalues */
					double[] realEnergy = new double[numBands];

					/** Imaginary components of band energy eigenvalues */
					double[] imaginaryEnergy = new double[numBands];

					/** Band occupations */
					double[] bandOccupation = new double[numBands];

					// idx walks the triples; after two post-increments it points at the
					// occupation, which is overwritten in rec itself so the modified array is what
					// gets written.
					int idx = 4;
					for(int i = 0; i < numBands; i++){
						realEnergy[i] = rec[idx++];
						imaginaryEnergy[i] = rec[idx++];
						// The original occupation is kept only for printing; the test uses the
						// real part alone and includes both bounds, so with range [-1, 2] an
						// energy of exactly 2 qualifies.
						bandOccupation[i] = rec[idx];
						
						//Set the chosen occupation for bands inside the energy range, zero elsewhere
						if(realEnergy[i] >= eMin && realEnergy[i] <= eMax)
							rec[idx] = occupation;
						else
							rec[idx] = 0.0;
						idx++;
					}

					if(kIdx < 4){
						for(int i = 0; i < Math.min(4, numBands); i++){
							System.out.println("Band Energy " + i + ": \t" + realEnergy[i] + " + " + imaginaryEnergy[i] + "i");
							System.out.println("Band Occupation: " + bandOccupation[i]);
						}
					}

					writeRecord(recordLength, rec, out, bOut, dOut);

					float[][] realCoefficientsF = new float[numBands][numPlaneWaves];
					float[][] imaginaryCoefficientsF = new float[numBands][numPlaneWaves];

					for(int bandIdx = 0; bandIdx < numBands; bandIdx++){
						// Coefficients are interleaved real then imaginary, numPlaneWaves*2 values
						// per band, as 4-byte floats or, with precision flag 45210, as doubles.
						double[] recD = doublePrecision ? readRecord(recordLength, numPlaneWaves*2, in, bIn, dIn) : null;
						float[] recF = doublePrecision ? null : readRecordF(recordLength, numPlaneWaves*2, in, bIn, fIn);

						idx = 0;
						for(int i = 0; i < numPlaneWaves; i++){
							realCoefficientsF[bandIdx][i] = doublePrecision ? (float)recD[idx++] : recF[idx++];
							imaginaryCoefficientsF[bandIdx][i] = doublePrecision ? (float)recD[idx++] : recF[idx++];
						}

						// Coefficient values are written back unchanged, so occupations are the
						// only values that differ in the output.
						if(doublePrecision)
							writeRecord(recordLength, recD, out, bOut, dOut);
						else
							writeRecordF(recordLength, recF, out, bOut, fOut);

					}

					if(kIdx < 4){
						System.out.println();
						for(int i = 0; i < Math.min(4, numBands); i++){
							System.out.println("Band " + i);
							for(int j = 0; j < 4; j++){
								System.out.println("  " + realCoefficientsF[i][j] + " + " + imaginaryCoefficientsF[i][j] + "i");
							}
						}
					}
				}

			}
			catch(Exception ex){
				// A failure partway through is printed and the streams are still closed below,
				// leaving whatever was written so far in WAVECAR.out.
				ex.printStackTrace();
			}

			out.close();
			in.close();
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads exactly recSize bytes one at a time into bIn, then decodes the first numDoubles
	 * doubles through dIn, so numDoubles 0 just skips a record. bIn must hold at least recSize
	 * bytes; a read error or an input that ends within the record is thrown on to the caller.
	 */
	public static double[] readRecord(int recSize, int numDoubles, InputStream in, ByteBuffer bIn, DoubleBuffer dIn){
		/** Buffer to store record */
		double[] rec = new double[numDoubles];
		try{
			bIn.position(0);

			//Read one record of recSize bytes
			for(int byteNum = 0; byteNum < recSize; byteNum++){
				int b = in.read();
				if(b < 0)
					throw new EOFException();
				bIn.put((byte)b);
			}

			// The view keeps its own position, separate from bIn, so it is rewound on its own to
			// decode from the first byte.
			dIn.position(0);
			for(int doubleNum = 0; doubleNum < numDoubles; doubleNum++)
				rec[doubleNum] = dIn.get();

		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
		
		return rec;
	}
	
	/**
	 * Same as readRecord, but decodes numFloats 4-byte floats through fIn.
	 */
	public static float[] readRecordF(int recSize, int numFloats, InputStream in, ByteBuffer bIn, FloatBuffer fIn){
		/** Buffer to store record */
		float[] rec = new float[numFloats];
		try{
			bIn.position(0);

			//Read one record of recSize bytes
			for(int byteNum = 0; byteNum < recSize; byteNum++){
				int b = in.read();
				if(b < 0)
					throw new EOFException();
				bIn.put((byte)b);
			}

			fIn.position(0);
			for(int floatNum = 0; floatNum < numFloats; floatNum++)
				rec[floatNum] = fIn.get();

		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
		
		return rec;
	}
	
	/**
	 * Emits bOut's whole backing array as one record: the array is zeroed, rec is encoded from
	 * offset 0 through dOut, and every byte after the data stays zero. recSize should match the
	 * array's capacity, because the write always sends the full array.
	 */
	public static void writeRecord(int recSize, double[] rec, OutputStream out, ByteBuffer bOut, DoubleBuffer dOut){

		int numDoubles = rec.length;

		try{
			
			bOut.position(0);

			// Zeroing clears bytes left from the previous record, which would otherwise trail
			// after shorter data.
			for(int byteNum = 0; byteNum < recSize; byteNum++)
				bOut.put((byte)0);
			
			dOut.position(0);
			for(int doubleNum = 0; doubleNum < numDoubles; doubleNum++)
				dOut.put(rec[doubleNum]);

			out.write(bOut.array());

		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Float counterpart of writeRecord, used for the coefficient records.
	 */
	public static void writeRecordF(int recSize, float[] rec, OutputStream out, ByteBuffer bOut, FloatBuffer fOut){

		int numFloats = rec.length;

		try{
			
			bOut.position(0);

			for(int byteNum = 0; byteNum < recSize; byteNum++)
				bOut.put((byte)0);

			fOut.position(0);
			for(int floatNum = 0; floatNum < numFloats; floatNum++)
				fOut.put(rec[floatNum]);

			out.write(bOut.array());

		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

}
