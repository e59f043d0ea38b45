package com.garsavo.opmw.containers;

import java.util.ArrayList;

/**
 * Represents available languages
 */
public class Languages 
{
	private ArrayList<Language> languages;
	/**
	 * Null until setPreferredLanguage is called. The value is not checked against the list.
	 */
	private String preferredLanguage;
	
	/**
	 *   Constructs a list of languages.
	 * @param languages
	 */
	public Languages(ArrayList<Language> languages) {
		super();
		this.languages = languages;
		// A null argument becomes an empty list. Since only the constructor assigns languages, the
		// list is never null.
		if (this.languages == null){
			this.languages = new ArrayList<Language>();
		}	
	}

    /**
     *  Validates the language index.
     * @param index - int representing the language index
     * @return boolean 
     */
    private boolean isValidLanguageIndex(int index)
    {
        // Valid indexes run from 0 to size minus 1. For example, with 3 languages, 0 to 2 pass and
        // both -1 and 3 fail.
        return ((index >= 0) && (index < this.getNumOfLanguages()));
    }

    /**
     *  Retrieves language object by language code.
     * @param code String that refers to an existing language object
     * @return the Language object
     */
    public Language getLanguageByCode(String code)
    {
        for(int i = 0; i < getNumOfLanguages(); i++)
        {
            // Returns the first language whose code matches, or null if none matches.
            if(languages.get(i).getCode().equals(code))
                return languages.get(i);
        }
        return null;
    }

    /**
     * Retrieves language object by index.
     * @param index  int representing the language index
     * @return the Language object
     */
    public Language getLanguageByIndex(int index)
    {
        // An index out of range returns null instead of throwing.
        if(isValidLanguageIndex(index))
        {
            return languages.get(index);
        }
        else
            return null;
    }

    /**
     * Retrieves an ArrayList of available languages.
     * @return the languages
     */
    public ArrayList<Language> getLanguages() 
    {
        // Returns the list itself, so changes made by a caller change this object.
        return languages;
    }

    /**
     * Returns the number of languages in the list.
     * @return Int representing the number of languages in the list
     */
    public int getNumOfLanguages()
    {
        return languages.size();
    }

    /**
     * Retrieves a preferred language code.
     * @return String langugage code
     */
    public String getPreferredLanguage()
    {
        return preferredLanguage;
    }

    /**
     *  Removes a language object from the list based on a given index.
     * @param index
     */
    public void removeLanguageByIndex(int index)
    {
        // An index out of range is ignored. A removal shifts each later language down by one
        // index.
        if(isValidLanguageIndex(index))
        {
            languages.remove(index);
        }
    }

    /**
     * Sets the preferred language by language code.
     * @param language String code that refers to a language
     */
    public void setPreferredLanguage(String language)
    {
        preferredLanguage = language;
    }
    
}
