// Checks what the last build wrote for each skin.
import groovy.json.JsonSlurper

def read = { skin -> new JsonSlurper().parse(new File(basedir, "target/webapp/skins/${skin}/gamedescriptor.json")) }
def red = read('red')
def blue = read('blue')
def file = { descriptor, id -> descriptor.files.skin.find { it.id == id } }

// Skin values overlaid, defaults left alone
assert red.data.colors.background.value == '#ff0000'
assert red.data.colors.text.value == '#ffffff'
assert blue.data.colors.text.value == '#0000ff'
assert red.data.properties.collectEntries { [it.key, it.value.value] } == [lives: 5, speed: 2.5, title: 'Red', sound: false]
assert red.data.properties.lives.min == 1
assert file(red, 'logo').src == 'skins/red/logo.png'
assert file(red, 'music').src == 'skins/{skinId}/music.mp3'

// A hidden, removable node may lack its file only where the skin removed it
assert file(red, 'bonus').removed == false && file(red, 'bonus').width == 1
assert file(blue, 'bonus').removed == true && !file(blue, 'bonus').containsKey('width')

assert red.files.loader == 'skins/red/logo.png'
assert !blue.files.containsKey('loader')

// Sizes, durations and languages read from the files
assert [red, blue].collect { [file(it, 'logo').width, file(it, 'logo').height] } == [[4, 2], [3, 5]]
assert [red, blue].collect { file(it, 'music').duration } == [2.8, 1.4]
assert [red, blue].collect { file(it, 'title').langs } == [['en-us', 'fr-fr'], ['en-us']]
assert red.lang == ['en-us': 'lang/en-us.json', 'fr-fr': 'lang/fr-fr.json']
assert red.demo == true

def keys = file(red, 'bonus').keySet() as List
assert keys == keys.sort(false)
