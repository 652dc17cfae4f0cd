package kd.ebg.note;

/** A class of the note application, for the form check. */
public class NoteService {
}
